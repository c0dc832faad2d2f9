/*
 * Checks and opens the system settings that decide whether PaymentListener can run. It checks
 * whether listener access is granted and whether the restricted-settings app op still blocks the
 * app on Android 13 and later. It can also ask the system to bind the listener again. Every check
 * names the listener by the same ComponentName.
 */
package com.zenrilor.smsforwarder

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.service.notification.NotificationListenerService

/** What the phone allows this app: notification access and Android 13's restricted settings. */
object PhoneAccess {
    private fun listener(context: Context) = ComponentName(context, PaymentListener::class.java)

    /** This app's listener is among the enabled notification listeners. */
    fun notificationsOn(context: Context) =
        context.getSystemService(NotificationManager::class.java).isNotificationListenerAccessGranted(listener(context))

    /** Android 13+ restricted settings still block this app (installed outside an app store) from
     *  notification access. */
    fun restricted(context: Context): Boolean {
        // Before Android 13 there is no such restriction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val mode = try {
            context.getSystemService(AppOpsManager::class.java)
                .unsafeCheckOpNoThrow(RESTRICTED_SETTINGS, Process.myUid(), context.packageName)
        } catch (_: Exception) {
            // A failure while reading the op is treated as not restricted.
            return false
        }
        // Only the errored and ignored modes count as restricted; any other mode means the app is
        // not held back.
        return mode == AppOpsManager.MODE_ERRORED || mode == AppOpsManager.MODE_IGNORED
    }

    fun openListenerSettings(context: Context) {
        // NEW_TASK lets this start an activity from a context that is not an activity.
        context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Asks the system to bind this app's listener again. */
    fun rebind(context: Context) {
        NotificationListenerService.requestRebind(listener(context))
    }

    private const val RESTRICTED_SETTINGS = "android:access_restricted_settings"
}
