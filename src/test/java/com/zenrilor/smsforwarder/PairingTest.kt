package com.zenrilor.smsforwarder

import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class PairingTest : AppTest() {
    private fun enter(screen: ActivityController<MainActivity>, typed: String) {
        val views = views(screen)
        views.step4Action.performClick()
        views.pairCode.setText(typed)
        views.pairSubmit.performClick()
    }

    @Test
    fun aPastedLinkPairsAndStartsTheWorkers() {
        allow(sms = true, battery = true)
        val screen = launch()
        val code = portal.issueCode("shop1")
        enter(screen, "https://portal.example/pair?code=" + code.lowercase())
        until { views(screen).heroTitle.isShown }
        assertEquals("Payments are being sent to Aling Nena's Store", views(screen).heroSubtitle.text.toString())
        assertEquals(1, portal.deviceCount("shop1"))
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("heartbeat").get().isEmpty())
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("forward").get().isEmpty())
    }

    @Test
    fun aMalformedCodeNeverReachesThePortal() {
        allow(sms = true, battery = true)
        Net.baseUrl = "http://127.0.0.1:9"
        val screen = launch()
        enter(screen, "AB-12")
        assertEquals("Code not found - check and try again", views(screen).pairError.text.toString())
    }

    @Test
    fun eachPortalReasonShowsItsMessage() {
        allow(sms = true, battery = true)
        val screen = launch()
        val expired = portal.issueCode("shop1")
        val used = portal.issueCode("shop1").also { portal.pair(it, "Another phone") }
        portal.pair(portal.issueCode("shop2"), "Another phone")
        val cases = listOf(
            Triple({ portal.clockAheadMillis = 11 * 60_000 }, expired, "Code expired - get a new one"),
            Triple({ portal.clockAheadMillis = 0 }, used, "This code was already used. Get a new one."),
            Triple({}, portal.issueCode("shop2"), "Kuya Ben Sari-Sari already has 1 phone(s) paired. Unbind one in the portal first."),
            Triple({}, "ABCDEFGHJK", "Code not found - check and try again"),
            Triple({ Net.baseUrl = "http://127.0.0.1:9" }, portal.issueCode("shop1"), "No internet"),
        )
        for ((before, code, message) in cases) {
            before()
            enter(screen, code)
            until { views(screen).pairError.text.toString() == message }
        }
        assertTrue(store.deviceKey == null)
    }

    @Test
    fun deepLinksPairOnCreateAndOnNewIntentAndRetry() {
        allow()
        Net.baseUrl = "http://127.0.0.1:9"
        val screen = launch(link(portal.issueCode("shop1")))
        until { views(screen).pairError.text.toString() == "No internet" }
        Net.baseUrl = portal.url()
        views(screen).primaryButton.performClick()
        until { store.deviceKey != null }

        store.clear()
        screen.newIntent(link(portal.issueCode("shop1")))
        until { store.deviceKey != null }
        val key = store.deviceKey
        screen.newIntent(link(portal.issueCode("shop1")))
        Thread.sleep(500)
        assertEquals(key, store.deviceKey)
        assertEquals(2, portal.deviceCount("shop1"))
    }

    @Test
    fun unbindClearsThePhoneAndThePortalForgetsIt() {
        val screen = paired()
        views(screen).unbindButton.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { views(screen).setupCard.isShown && portal.deviceCount("shop1") == 0 }
        assertEquals(null, store.deviceKey)
    }

    @Test
    fun aShopRenamedInThePortalShowsOnResume() {
        val screen = paired()
        until { views(screen).pairedValue.text.toString() == "Aling Nena's Store" }
        portal.shops["shop1"]!!.name = "Nena's Mini Mart"
        screen.pause().resume()
        until { views(screen).pairedValue.text.toString() == "Nena's Mini Mart" }
    }

    @Test
    fun theAllowlistIsCachedAndAFailedOrEmptyReplyKeepsIt() {
        val screen = launch()
        until { store.notificationPackages() == listOf("com.globe.gcash.android", "com.paymaya") }
        portal.allowlist.clear()
        screen.pause().resume()
        Net.baseUrl = "http://127.0.0.1:9"
        screen.pause().resume()
        Thread.sleep(500)
        assertEquals(listOf("com.globe.gcash.android", "com.paymaya"), store.notificationPackages())
    }
}
