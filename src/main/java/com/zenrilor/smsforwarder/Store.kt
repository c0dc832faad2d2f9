/*
 * Keeps all app state in one encrypted preferences file: settings and status as delegated
 * properties, the allowlist of notification packages, and the queue of payments waiting for the
 * portal. Each caller opens its own Store, so the queue's read, change and write run under one
 * lock that every instance in the process shares. Writes use apply, so later reads in this process
 * see them at once while the disk write happens later.
 */
package com.zenrilor.smsforwarder

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The app's secure storage. The constructor throws when the phone can't open it. */
class Store(context: Context) {
    /**
     * The master key lives in the Android Keystore. Construction throws when the key or the file
     * can't be opened, and callers catch that.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "payrelay",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Each property is stored under its own name, so renaming one loses its saved value. The
     * default applies until something is stored.
     */
    var paymentAlert by Pref({ getBoolean(it, false) }, SharedPreferences.Editor::putBoolean)
    var smsPrompted by Pref({ getBoolean(it, false) }, SharedPreferences.Editor::putBoolean)
    var smsDenials by Pref({ getInt(it, 0) }, SharedPreferences.Editor::putInt)
    var smsSkipped by Pref({ getBoolean(it, false) }, SharedPreferences.Editor::putBoolean)
    var paused by Pref({ getBoolean(it, false) }, SharedPreferences.Editor::putBoolean)
    var deviceKey by Pref({ getString(it, null) }, SharedPreferences.Editor::putString)
    var shopName by Pref({ getString(it, null) }, SharedPreferences.Editor::putString)
    var listenerDisconnected by Pref({ getBoolean(it, false) }, SharedPreferences.Editor::putBoolean)

    /** When the listener last connected, in epoch milliseconds; 0 before the first time. */
    var listenerConnectedAt by Pref({ getLong(it, 0L) }, SharedPreferences.Editor::putLong)

    /** An ISO-8601 instant. */
    var lastForwardedAt by Pref({ getString(it, null) }, SharedPreferences.Editor::putString)
    var lastForwardedKind by Pref({ getString(it, null) }, SharedPreferences.Editor::putString)
    var lastForwardedAmount by Pref({ getString(it, null) }, SharedPreferences.Editor::putString)
    var lastForwardedSource by Pref({ getString(it, null) }, SharedPreferences.Editor::putString)

    /** The cached allowlist of app packages whose notifications are read. */
    fun notificationPackages(): List<String> =
        JSONArray(prefs.getString(PACKAGES, "[]")).let { list -> List(list.length()) { list.getString(it) } }

    fun saveNotificationPackages(packages: List<String>) {
        prefs.edit().putString(PACKAGES, JSONArray(packages).toString()).apply()
    }

    /** The payments waiting to be sent to the portal, oldest first. */
    fun queued(): List<Payment> = synchronized(LOCK) {
        JSONArray(prefs.getString(QUEUE, "[]")).let { list -> List(list.length()) { Payment.fromJson(list.getJSONObject(it)) } }
    }

    /**
     * The read, append and write all happen under LOCK, so two payments submitted at once can't
     * overwrite each other. The synchronized block nested in queued() is re-entrant on the same
     * lock.
     */
    fun queue(payment: Payment) = synchronized(LOCK) { saveQueue(queued() + payment) }

    /**
     * An id that isn't queued leaves the queue unchanged when it is written back.
     */
    fun dequeue(id: String) = synchronized(LOCK) { saveQueue(queued().filter { it.id != id }) }

    private fun saveQueue(payments: List<Payment>) {
        // The whole queue is stored as one JSON array string of Payment.toJson objects.
        prefs.edit().putString(QUEUE, JSONArray(payments.map(Payment::toJson)).toString()).apply()
    }

    /** Forgets the pairing and what was forwarded under it. The phone's own settings stay, and so
     *  does paused: the caller sets it. */
    fun clear() {
        prefs.edit().apply {
            // These strings must match the property names above, because Pref stores each value
            // under its property's name.
            listOf("deviceKey", "shopName", "lastForwardedAt", "lastForwardedKind", "lastForwardedAmount",
                "lastForwardedSource", QUEUE).forEach { remove(it) }
        }.apply()
    }

    /** A value stored under the property's own name. */
    private class Pref<T>(
        val read: SharedPreferences.(String) -> T,
        val write: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor,
    ) : ReadWriteProperty<Store, T> {
        /**
         * read and write are extension lambdas on SharedPreferences and its Editor, so each
         * property can pass getBoolean, putString and the like directly.
         */
        override fun getValue(thisRef: Store, property: KProperty<*>) = thisRef.prefs.read(property.name)

        override fun setValue(thisRef: Store, property: KProperty<*>, value: T) {
            thisRef.prefs.edit().write(property.name, value).apply()
        }
    }

    private companion object {
        const val PACKAGES = "notificationPackages"
        const val QUEUE = "queue"
        /**
         * There is one lock for the whole process, not one per Store, because every caller creates
         * its own Store.
         */
        val LOCK = Any()
    }
}
