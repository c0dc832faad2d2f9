/*
 * Client for the portal's HTTP API. Every public call goes through call, which posts its fields as
 * a URL-encoded form, or does a GET when there are none. It returns the status code and the reply
 * parsed as JSON, or an empty object when the body is missing or isn't JSON. Network failures come
 * out as IOException: pair turns them into an "offline" result, sendPayment also throws one for
 * any status other than 200, and the other calls pass them to their caller.
 */
package com.zenrilor.smsforwarder

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The shop's web portal: form-encoded requests, JSON replies. */
object Net {
    /** The portal's base address, a setting: the tests and the start point it at the stand-in. */
    @Volatile
    var baseUrl = "https://portal.example"

    /**
     * deviceKey is the key that every later call sends. shopName is read with optString, so it is
     * an empty string, not null, when the reply has none.
     */
    class Paired(val deviceKey: String, val shopName: String?)

    /** [result] is null when pairing failed; [reason] and [message] then say why. */
    class PairResult(val result: Paired?, val reason: String = "", val message: String? = null)

    class Heartbeat(val ok: Boolean, val shopName: String?)

    fun pair(code: String, model: String): PairResult {
        val (status, body) = try {
            call("/api/pair", "code" to code, "model" to model)
        } catch (_: IOException) {
            return PairResult(null, "offline")
        }
        /**
         * reason and message are read with optString, so a refusal whose body lacks them gives
         * empty strings.
         */
        if (status != 200) return PairResult(null, body.optString("reason"), body.optString("message"))
        return PairResult(Paired(body.getString("deviceKey"), body.optString("shopName")))
    }

    fun heartbeat(deviceKey: String): Heartbeat {
        val (status, body) = call("/api/heartbeat", "deviceKey" to deviceKey)
        // ok is true only for status 200. shopName falls back to an empty string when the reply
        // lacks it.
        return Heartbeat(status == 200, body.optString("shopName"))
    }

    /** The allowlisted app packages, or null when the portal refused. */
    fun notificationPackages(deviceKey: String?): List<String>? {
        // This is a GET, so the key goes into the query string, URL-encoded. A null key is sent as
        // an empty value.
        val (status, body) = call("/api/notification-packages?deviceKey=" + URLEncoder.encode(deviceKey.orEmpty(), "UTF-8"))
        val list = body.optJSONArray("packages")
        // A refused status and a reply without a packages array both give null.
        if (status != 200 || list == null) return null
        return List(list.length()) { list.getString(it) }
    }

    fun unbind(deviceKey: String) {
        // The reply is ignored; only a network failure reaches the caller, as IOException.
        call("/api/unbind", "deviceKey" to deviceKey)
    }

    /** Sends one payment; throws when the portal did not take it. */
    fun sendPayment(deviceKey: String, payment: Payment) {
        val (status, _) = call(
            "/api/payments", "deviceKey" to deviceKey, "id" to payment.id, "kind" to payment.kind,
            "amount" to payment.amount, "source" to payment.source, "text" to payment.text, "at" to payment.at,
        )
        // Throwing IOException makes ForwardWorker treat a refusal like a network failure: it
        // retries and keeps the payment queued.
        if (status != 200) throw IOException("The portal answered $status")
    }

    /** A GET without fields, else a POST of them. */
    private fun call(path: String, vararg fields: Pair<String, String>): Pair<Int, JSONObject> {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        // Connecting times out after 10 s and reading after 15 s. A timeout throws
        // SocketTimeoutException, which is an IOException.
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        try {
            if (fields.isNotEmpty()) {
                // Setting doOutput makes HttpURLConnection send a POST.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Only the values are encoded; names are written as given. For example, text "PHP
                // 1,250.50" becomes text=PHP+1%2C250.50, and the pairs are joined with &.
                val form = fields.joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, "UTF-8") }
                connection.outputStream.use { it.write(form.toByteArray()) }
            }
            val status = connection.responseCode
            // Statuses of 400 and above put their body on errorStream, which can be null. Either
            // way, a missing body reads as an empty string.
            val text = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // An empty or non-JSON body becomes an empty JSONObject, so the callers' optString and
            // optJSONArray find nothing instead of throwing.
            return status to try {
                JSONObject(text)
            } catch (_: JSONException) {
                JSONObject()
            }
        } finally {
            // disconnect runs even when sending or reading throws.
            connection.disconnect()
        }
    }
}
