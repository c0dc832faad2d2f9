/*
 * End-to-end tests of the main screen and of forwarding against the portal. They cover the status
 * texts and pills for each phone state, which texts and notifications reach the portal, the
 * payment rule, pause, the test notice, the alerts switch, rebinding the listener, and how app
 * exits after the listener's last connection decide whether forwarding shows as stopped.
 */
package com.zenrilor.smsforwarder

import android.Manifest
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNotificationListenerService
import java.time.Duration
import java.time.Instant

class ForwardingTest : AppTest() {
    /**
     * Titles of every notice this app has posted.
     */
    private fun titles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * Accepts the confirmation dialog shown most recently.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /** A text as the phone's radio delivers it: one SMS-DELIVER PDU in UCS-2. */
    private fun sms(sender: String, body: String): Intent {
        // The sender's digits are padded with F to an even count, and then each pair is swapped
        // into one byte: "2882" becomes 0x82, 0x28.
        val address = sender.padEnd(sender.length + sender.length % 2, 'F').chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }
        // The body as UTF-16 big-endian bytes; text.size is written in the byte just before it.
        val text = body.toByteArray(Charsets.UTF_16BE)
        // The byte after the leading 0 and 4 holds the number of sender digits, not the number of
        // address bytes.
        val pdu = byteArrayOf(0, 4, sender.length.toByte(), 0x81.toByte()) + address +
            byteArrayOf(0, 8, 0x62, 0x21, 0x61, 0, 0, 0, 0, text.size.toByte()) + text
        // Sent as the system's SMS_RECEIVED broadcast, with one PDU and the 3gpp format, which
        // getMessagesFromIntent reads.
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
    }

    private fun receive(text: Intent) {
        app.sendBroadcast(text)
        // Idling the main looper lets the receiver run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only the content text is set, so the text PaymentListener builds is exactly this string.
     */
    private fun posted(app: String, text: String) = StatusBarNotification(
        app, app, 1, null, 0, 0, Notification.Builder(this.app, "payments").setContentText(text).build(),
        Process.myUserHandle(), null, System.currentTimeMillis(),
    )

    @Test
    fun statusShowsTheHeroPillsAndLastForwarded() {
        // Paired by setting the key directly, with notification access only, so SMS and battery
        // show as not yet allowed.
        allow()
        store.deviceKey = "key"
        store.shopName = "Aling Nena's Store"
        val screen = launch()
        val views = views(screen)
        // With a key, listener access and no pause, the title says forwarding is on and the
        // subtitle names the saved shop.
        assertEquals("Forwarding is on", views.heroTitle.text.toString())
        assertEquals("Payments are being sent to Aling Nena's Store", views.heroSubtitle.text.toString())
        assertEquals(listOf("On", "Off", "Restricted"), listOf(views.notifPill, views.smsPill, views.batteryPill).map { it.text.toString() })
        // The pills show notification, SMS and battery access in that order; a fix button shows
        // for each one that is missing.
        assertTrue(views.smsAllowButton.isShown && views.batteryFixButton.isShown && !views.notifFix.isShown && !views.allSetNote.isShown)
        assertEquals("None yet", views.lastValue.text.toString())

        allow(sms = true, battery = true)
        // Five minutes before now, so the line reads "5 min ago".
        store.lastForwardedAt = Instant.now().minusSeconds(300).toString()
        store.lastForwardedAmount = "500.00"
        store.lastForwardedSource = "GCash"
        // pause then resume makes the screen read the phone and Store again.
        screen.pause().resume()
        assertEquals("Unrestricted", views.batteryPill.text.toString())
        assertTrue(views.allSetNote.isShown && !views.smsAllowButton.isShown)
        // The last forwarded line reads amount · source · age.
        assertEquals("500.00 · GCash · 5 min ago", views.lastValue.text.toString())

        store.paused = true
        screen.pause().resume()
        // Pausing changes the title, and the main button becomes resume.
        assertEquals("Forwarding is paused", views.heroTitle.text.toString())
        assertEquals("Resume forwarding", views.primaryButton.text.toString())

        // Pause is still on, yet losing listener access puts "Forwarding stopped" in the title.
        allow(notifications = false)
        screen.pause().resume()
        assertEquals("Forwarding stopped", views.heroTitle.text.toString())
        assertEquals("Notification access is off. New payments will not be forwarded.", views.heroSubtitle.text.toString())
        assertTrue(views.turnOnButton.isShown && views.notifFix.isShown)
    }

    @Test
    fun paymentTextsAndAllowlistedNotificationsReachThePortal() {
        val screen = paired()
        // Until the allowlist arrives after pairing, every notification would be ignored.
        until { store.notificationPackages().isNotEmpty() }
        store.paymentAlert = true
        // Installing the package gives it the label that the listener reports as the source.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.globe.gcash.android"
            applicationInfo = ApplicationInfo().apply { packageName = "com.globe.gcash.android"; nonLocalizedLabel = "GCash" }
        })
        val listener = Robolectric.buildService(PaymentListener::class.java).create().get()
        // Not a payment: the text has no incoming-money word, so nothing is queued.
        receive(sms("2882", "Your OTP is 123456. Do not share it."))
        // Ignored before the rule runs, because this package is not on the allowlist.
        listener.onNotificationPosted(posted("com.example.chat", "You received PHP 99.00 from Ana"))
        store.paused = true
        // Dropped while paused, not held, so it never reaches the portal.
        receive(sms("2882", "You received PHP 75.00 from JUAN"))
        store.paused = false
        receive(sms("2882", "You received PHP 500.00 from JUAN"))
        // The comma is stripped and two decimals are kept, so "1,250.50" is sent as 1250.50.
        listener.onNotificationPosted(posted("com.globe.gcash.android", "You have received PHP 1,250.50 of GCash from ANA"))
        // Sending runs in WorkManager, so the test waits for both payments and for the last
        // forwarded record.
        until { portal.payments.size >= 2 && store.lastForwardedSource == "GCash" }
        assertEquals(listOf("sms 500.00 2882", "notification 1250.50 GCash"), portal.payments.map { "${it["kind"]} ${it["amount"]} ${it["source"]}" })
        screen.pause().resume()
        assertEquals("1250.50 · GCash · Just now", views(screen).lastValue.text.toString())
        // Alerts are on, so each forwarded payment posted one alert.
        assertEquals(2, titles().count { it == "Payment forwarded" })
    }

    @Test
    fun thePaymentRuleTakesMoneyThatCameInWithAnAmount() {
        // Each text maps to its amount as sent: a whole number gains .00 and one decimal gains a
        // trailing zero.
        val taken = mapOf(
            "You have received PHP 500 of GCash from JUAN D." to "500.00",
            "You received ₱75.5 from ANA" to "75.50",
            "Your account was credited with P1,250.00." to "1250.00",
            "BEN sent you Php20 via InstaPay" to "20.00",
        )
        taken.forEach { (text, amount) -> assertEquals(text, amount, Payment.from("sms", text, "x")?.amount) }
        // Each fails one half of the rule: outgoing wording, no amount, no incoming word, and
        // "P2P", whose digit is followed by a letter and so doesn't end at a word boundary.
        listOf("You have sent PHP 100.00 to JUAN", "You received a new message", "Your OTP is 123456", "Received a P2P request")
            .forEach { assertEquals(it, null, Payment.from("sms", it, "x")) }
    }

    @Test
    fun pauseShowsItsNoticeUntilResumed() {
        val views = views(paired())
        views.pauseButton.performClick()
        // Pausing asks for confirmation first.
        confirm()
        until { views.heroTitle.text.toString() == "Forwarding is paused" }
        assertTrue("Forwarding is paused" in titles())
        // Resuming happens at once, with no dialog, and removes the notice.
        views.primaryButton.performClick()
        assertEquals("Forwarding is on", views.heroTitle.text.toString())
        assertFalse("Forwarding is paused" in titles())
    }

    @Test
    fun theTestNoticeIsPostedAndShownAsATest() {
        val views = views(paired())
        // The test notice is posted on this phone and shows in the last forwarded line as "Just
        // now", marked as a test.
        views.testButton.performClick()
        assertTrue("PayRelay test notice" in titles())
        assertTrue(views.testChip.isShown)
        assertEquals("Just now", views.lastValue.text.toString())
        assertEquals("Test notice posted on this phone. It is not a real payment.", toast())
    }

    @Test
    fun theAlertsSwitchSavesAndTurnsOffWhenNotificationsAreDenied() {
        val screen = paired()
        views(screen).paymentAlert.performClick()
        assertTrue(store.paymentAlert)
        // Turning alerts on requests POST_NOTIFICATIONS. A denial switches the setting back off in
        // both the view and Store.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), answer(screen, PackageManager.PERMISSION_DENIED))
        assertFalse(views(screen).paymentAlert.isChecked || store.paymentAlert)
        assertEquals("Alerts stay off until notification permission is allowed.", toast())
    }

    @Test
    fun aListenerThatLetGoIsRebound() {
        // Set before launch, so the screen opens as stopped even though access is granted.
        store.listenerDisconnected = true
        val views = views(paired())
        assertEquals("Forwarding stopped", views.heroTitle.text.toString())
        views.turnOnButton.performClick()
        // The button asks for a rebind at once.
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount())
        // After 700 ms of looper time the screen also opens the listener settings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started()?.action)

        // A connection clears listenerDisconnected and calls the screen back through
        // ListenerState.onChange.
        Robolectric.buildService(PaymentListener::class.java).create().get().onListenerConnected()
        until { views.heroTitle.text.toString() == "Forwarding is on" }
        assertFalse(store.listenerDisconnected)
    }

    @Test
    fun onlyAForceStopAfterTheLastConnectionStopsForwarding() {
        allow()
        store.deviceKey = "key"
        // Exit records pile up across the cases; each case adds one and launches a new screen.
        val exits = shadowOf(app.getSystemService(ActivityManager::class.java))
        // connected at, exit time, reason, description: stopped?
        val cases = listOf(
            listOf(0L, 100L, ApplicationExitInfo.REASON_USER_REQUESTED, "", false),
            listOf(0L, 100L, ApplicationExitInfo.REASON_OTHER, "force stop", true),
            listOf(5000L, 4000L, ApplicationExitInfo.REASON_USER_REQUESTED, "", false),
            listOf(5000L, 6000L, ApplicationExitInfo.REASON_USER_REQUESTED, "", true),
        )
        // An exit at 4000, before a connection at 5000, doesn't count, but one at 6000, after it,
        // does. With no connection yet (0), a user-requested exit leaves forwarding on, while a
        // REASON_OTHER exit described as "force stop" stops it. Destructuring a List reaches five
        // entries, exactly the width of a row; the entries are typed Any, hence the casts.
        cases.forEachIndexed { case, (connectedAt, at, reason, description, stopped) ->
            store.listenerConnectedAt = connectedAt as Long
            exits.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setTimestamp(at as Long).setReason(reason as Int).setDescription(description as String).build())
            // Each row is checked on a freshly launched screen.
            assertEquals("case $case", if (stopped == true) "Forwarding stopped" else "Forwarding is on",
                views(launch()).heroTitle.text.toString())
        }
    }
}
