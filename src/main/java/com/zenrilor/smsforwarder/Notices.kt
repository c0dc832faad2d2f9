/*
 * Posts and removes this app's own notices. Every notice goes through notify, which creates the
 * named channel and then posts a notice whose tap opens MainActivity. PauseNotice, TestNotice and
 * PaymentAlert differ only in channel, id and text. Ongoing notices get low importance and stay
 * until cancelled; the others use default importance and clear when tapped.
 */
package com.zenrilor.smsforwarder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Posts a notice that opens MainActivity, on its channel. */
private fun notify(context: Context, id: Int, channel: String, title: String, text: String, ongoing: Boolean = false) {
    val manager = context.getSystemService(NotificationManager::class.java)
    val importance = if (ongoing) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_DEFAULT
    // Creating a channel that already exists is harmless, so this runs on every post. The channel
    // id is also its visible name, and the importance set the first time stays.
    manager.createNotificationChannel(NotificationChannel(channel, channel, importance))
    // Request code 0 and the same intent every time, so every notice opens MainActivity through
    // the same PendingIntent.
    val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
    // setOnlyAlertOnce: posting again under the same id updates the notice without sounding again.
    manager.notify(
        id,
        Notification.Builder(context, channel).setSmallIcon(R.drawable.ic_check).setContentTitle(title)
            .setContentText(text).setContentIntent(open).setOngoing(ongoing).setAutoCancel(!ongoing)
            .setOnlyAlertOnce(true).build(),
    )
}

/** The ongoing "Forwarding is paused" notice, shown and hidden in step with Store.paused. */
object PauseNotice {
    /**
     * A fixed id, so show replaces a notice already shown instead of adding another, and hide
     * cancels it by the same id.
     */
    private const val ID = 1

    fun show(context: Context) =
        notify(context, ID, "Status", "Forwarding is paused", "New payments will not be forwarded until you resume.", ongoing = true)

    fun hide(context: Context) = context.getSystemService(NotificationManager::class.java).cancel(ID)
}

/** A notice on this phone to check that notices show; it is not a real payment. */
object TestNotice {
    fun post(context: Context) =
        notify(context, 2, "Test notices", "PayRelay test notice", "This is a test. It is not a real payment.")
}

/** The alert on this phone for a payment forwarded, when Store.paymentAlert is on. */
object PaymentAlert {
    /**
     * The notice id comes from the payment's id, so an alert posted twice for one payment replaces
     * the first.
     */
    fun post(context: Context, payment: Payment) =
        notify(context, payment.id.hashCode(), "Payment alerts", "Payment forwarded", "${payment.amount} from ${payment.source}")
}
