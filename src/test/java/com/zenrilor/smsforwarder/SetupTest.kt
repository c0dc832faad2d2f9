package com.zenrilor.smsforwarder

import android.Manifest
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Process
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class SetupTest : AppTest() {
    @Test
    fun step1OpensListenerSettingsOrTheGuideOrSaysItIsOn() {
        allow(notifications = false)
        val step1 = views(launch()).step1Action
        step1.performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started()?.action)
        assertEquals("Turn on PayRelay, then come back. Keep GCash and Maya notifications on.", toast())

        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode("android:access_restricted_settings", Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        step1.performClick()
        assertEquals(RestrictedGuideActivity::class.java.name, started()?.component?.className)

        allow()
        step1.performClick()
        assertEquals("Notification access is already on.", toast())
    }

    @Test
    fun theGuideOpensAppInfoThenNotificationAccess() {
        val guide = Robolectric.setupActivity(RestrictedGuideActivity::class.java)
        guide.findViewById<android.view.View>(R.id.openAppInfo).performClick()
        assertEquals("package:" + app.packageName, started()?.dataString)
        guide.findViewById<android.view.View>(R.id.openNotificationAccess).performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started()?.action)
        assertTrue(guide.isFinishing)
    }

    @Test
    fun step2CountsDenialsThenOpensAppSettings() {
        allow()
        val screen = launch()
        val views = views(screen)
        assertEquals("Step 2 of 4", views.setupStepLabel.text.toString())
        repeat(2) {
            views.step2Action.performClick()
            assertEquals(Manifest.permission.RECEIVE_SMS, answer(screen, PackageManager.PERMISSION_DENIED)[0])
            if (it == 0) assertEquals("SMS access was not allowed. Payment texts stay on this phone.", toast())
        }
        assertEquals(2, store.smsDenials)
        assertEquals("Open app settings", views.step2Action.text.toString())
        views.step2Action.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started()?.action)
    }

    @Test
    fun step2CanBeSkippedAllowedLaterAndGrantedElsewhere() {
        allow()
        val screen = launch()
        val views = views(screen)
        views.step2NotNow.performClick()
        assertEquals("Step 3 of 4", views.setupStepLabel.text.toString())
        assertEquals("Skipped", views.step2Status.text.toString())
        views.step2Allow.performClick()
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(screen.get()).lastRequestedPermission.requestedPermissions[0])

        store.smsDenials = 2
        allow(sms = true)
        screen.pause().resume()
        assertEquals(0, store.smsDenials)
        assertFalse(store.smsSkipped)
        assertEquals("Done", views.step2Status.text.toString())
    }

    @Test
    fun step3AsksDirectlyThenFallsBackToBatterySettings() {
        allow(sms = true)
        shadowOf(app).checkActivities(true)
        val step3 = views(launch()).step3Action
        step3.performClick()
        assertEquals("Open Settings, Apps, PayRelay, Battery, and choose Unrestricted.", toast())

        val packageManager = shadowOf(app.packageManager)
        packageManager.addResolveInfoForIntent(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), resolved())
        step3.performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started()?.action)
        assertEquals("Set PayRelay to Unrestricted, or Don't optimize.", toast())

        val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, android.net.Uri.parse("package:" + app.packageName))
        packageManager.addResolveInfoForIntent(direct, resolved())
        step3.performClick()
        assertEquals(direct.action, started()?.action)
        assertEquals("Choose Allow if the phone asks. Then return here.", toast())
    }

    @Test
    fun step4AndSetShopLinkToThePortal() {
        allow(sms = true, battery = true)
        val screen = launch()
        views(screen).step4Link.performClick()
        assertEquals("https://portal.example/connect", started()?.dataString)
        store.deviceKey = "key"
        screen.pause().resume()
        views(screen).setShopButton.performClick()
        assertEquals("https://portal.example/dashboard/settings", started()?.dataString)
    }

    @Test
    fun autoStartShowsOnlyOnSuchPhonesAndOpensTheirScreen() {
        val maker = Build.MANUFACTURER
        try {
            val screen = paired()
            assertFalse(views(screen).autoStartButton.isShown)
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
            screen.pause().resume()
            assertTrue(views(screen).autoStartButton.isShown)
            views(screen).autoStartButton.performClick()
            assertEquals("com.miui.securitycenter", started()?.component?.packageName)
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", maker)
        }
    }

    private fun resolved() = ResolveInfo().apply {
        activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" }
    }
}
