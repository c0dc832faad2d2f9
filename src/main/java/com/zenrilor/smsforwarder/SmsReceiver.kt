/*
 * Turns each incoming SMS broadcast into payments. Parts are grouped by sender, each sender's
 * parts are joined in the order they came, and the text goes through the payment rule to
 * ForwardWorker, which ignores texts that aren't payments. A null sender or body counts as an
 * empty string.
 */
package com.zenrilor.smsforwarder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/** Takes incoming texts and queues the payment texts, only those, for the portal. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        // A long text arrives in parts; each sender's parts are joined.
        Telephony.Sms.Intents.getMessagesFromIntent(intent)
            .groupBy { it.originatingAddress.orEmpty() }
            .forEach { (sender, parts) ->
                ForwardWorker.submit(context, Payment.from("sms", parts.joinToString("") { it.messageBody.orEmpty() }, sender))
            }
    }
}
