/*
 * A captured payment and the rule that recognizes one. from accepts a text only when it has an
 * incoming-money word and a peso amount, and keeps the first amount found, set to two decimals.
 * toJson and fromJson carry all six fields both ways, which is how Store keeps the queue. at and
 * id default to the moment of capture and a random UUID.
 */
package com.zenrilor.smsforwarder

import org.json.JSONObject
import java.math.BigDecimal
import java.time.Instant
import java.util.UUID

/** A payment that came in on this phone, waiting to be sent to the portal. */
data class Payment(
    val kind: String,
    val amount: String,
    val source: String,
    val text: String,
    val at: String = Instant.now().toString(),
    val id: String = UUID.randomUUID().toString(),
) {
    fun toJson(): JSONObject = JSONObject()
        .put("kind", kind).put("amount", amount).put("source", source).put("text", text).put("at", at).put("id", id)

    companion object {
        // Whole words only, in any case: "sent you" counts, but "You have sent PHP" does not.
        private val INCOMING = Regex("(?i)\\b(received|credited|deposited|sent you)\\b")
        // Only "php" ignores case. "P" must be a capital at a word boundary, and one space at most
        // may follow the prefix. The number may carry commas and one or two decimals, and it must
        // end at a word boundary, so "P2P" gives no amount.
        private val AMOUNT = Regex("(?:(?i:php)|₱|\\bP)\\s?(\\d[\\d,]*(?:\\.\\d{1,2})?)\\b")

        /**
         * The payment rule that the notification listener and the SMS receiver share: a text is a
         * payment when it says money came in and names an amount (PHP, ₱ or P before the number).
         * The amount is kept as "500.00", without the currency. Anything else gives null.
         */
        fun from(kind: String, text: String, source: String): Payment? {
            if (!INCOMING.containsMatchIn(text)) return null
            val number = AMOUNT.find(text)?.groupValues?.get(1) ?: return null
            // The regex allows at most two decimals, so setScale(2) never has to round. For
            // example, "1,250.5" becomes "1250.5" and then "1250.50".
            val amount = BigDecimal(number.replace(",", "")).setScale(2).toPlainString()
            return Payment(kind, amount, source, text)
        }

        fun fromJson(json: JSONObject) = Payment(
            json.getString("kind"), json.getString("amount"), json.getString("source"),
            json.getString("text"), json.getString("at"), json.getString("id"),
        )
    }
}
