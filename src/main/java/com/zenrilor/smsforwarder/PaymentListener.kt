/*
 * Handles the system's notification listener callbacks. A connection change updates ListenerState
 * first, then the connect time and disconnected flag in Store, and then calls the screen's
 * callback so it redraws. Each posted notification from an allowlisted package is turned into
 * text, labelled with its app's name, and handed to the payment rule and ForwardWorker.
 */
package com.zenrilor.smsforwarder

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/** The notification listener: keeps ListenerState and Store in step with its binding, and queues
 *  the payment notifications of allowlisted apps for the portal. */
class PaymentListener : NotificationListenerService() {
    override fun onListenerConnected() {
        ListenerState.bound = true
        // runCatching: Store may fail to open, and the bound flag and the callback must still be
        // updated.
        runCatching {
            Store(this).apply {
                listenerConnectedAt = System.currentTimeMillis()
                listenerDisconnected = false
            }
        }
        ListenerState.onChange?.invoke()
    }

    override fun onListenerDisconnected() {
        ListenerState.bound = false
        runCatching { Store(this).listenerDisconnected = true }
        ListenerState.onChange?.invoke()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // If Store can't be opened, the list is empty and every notification is ignored.
        val allowed = runCatching { Store(this).notificationPackages() }.getOrDefault(emptyList())
        if (sbn.packageName !in allowed) return
        val extras = sbn.notification.extras
        // The title comes first, then the big text or else the short text, joined by a space. Null
        // parts are dropped, so a notice with only a short text gives just that text.
        val text = listOfNotNull(
            extras.getCharSequence(Notification.EXTRA_TITLE),
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT),
        ).joinToString(" ")
        val app = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        } catch (_: Exception) {
            // When the package's label can't be read, the package name itself becomes the source.
            sbn.packageName
        }
        ForwardWorker.submit(this, Payment.from("notification", text, app))
    }
}
