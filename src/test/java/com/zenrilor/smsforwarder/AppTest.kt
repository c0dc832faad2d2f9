/*
 * Base class for the Robolectric tests. Before each test it installs the host part, starts a new
 * portal, points Net at it and resets the listener's bound flag; after each test it stops the
 * portal. Helpers set what the phone allows, launch MainActivity, pair through a link, run the
 * main looper until a condition holds, answer permission requests and read the latest toast or
 * started activity.
 */
package com.zenrilor.smsforwarder

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.view.ViewGroup
import com.zenrilor.smsforwarder.databinding.ActivityMainBinding
import host.Host
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import portal.Portal

/** The phone (Robolectric with the host's part) and the portal stand-in, for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A new Store on every access, so each read sees the latest write.
     */
    val store get() = Store(app)
    lateinit var portal: Portal

    @Before
    fun startHost() {
        Host.install()
        portal = Portal().start(0)
        Net.baseUrl = portal.url()
        // ListenerState lives for the whole process, so without this reset its flag would carry
        // over from the previous test.
        ListenerState.bound = false
    }

    @After
    fun stopPortal() = portal.stop()

    /** What the user has allowed on this phone. */
    fun allow(notifications: Boolean = true, sms: Boolean = false, battery: Boolean = false) {
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, PaymentListener::class.java), notifications)
        // When SMS is not asked for, RECEIVE_SMS is denied explicitly, so a grant from earlier in
        // the same test is undone.
        if (sms) shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS) else shadowOf(app).denyPermissions(Manifest.permission.RECEIVE_SMS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, battery)
    }

    /**
     * setup takes the activity through create, start and resume, so it is ready for clicks.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    fun views(screen: ActivityController<MainActivity>) =
        ActivityMainBinding.bind(screen.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

    fun link(code: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/pair?code=$code"))

    /** A screen paired to shop1 through its pairing link. */
    fun paired(): ActivityController<MainActivity> {
        allow()
        // Pairing finishes asynchronously, so this waits until the key is stored.
        return launch(link(portal.issueCode("shop1"))).also { until { store.deviceKey != null } }
    }

    /** Runs the main looper until [done], for at most 10 s. */
    fun until(done: () -> Boolean) {
        // 200 rounds of 50 ms make the 10 s limit. Each round idles the main looper so that work
        // posted back to the main thread runs.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("Timed out")
    }

    /** Answers the screen's permission request as the system does, and gives its permissions. */
    fun answer(screen: ActivityController<MainActivity>, result: Int): List<String> {
        val request = shadowOf(screen.get()).lastRequestedPermission
        // Clears the activity's flag for a pending request, as the system's answer would, so the
        // screen can ask again later.
        ReflectionHelpers.setField(screen.get(), "mHasCurrentPermissionsRequest", false)
        val permissions = request.requestedPermissions
        // Every requested permission gets the same result.
        screen.get().onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        return permissions.toList()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Each call takes the next activity that was started, so two calls return two different
     * intents.
     */
    fun started(): Intent? = shadowOf(app).nextStartedActivity
}
