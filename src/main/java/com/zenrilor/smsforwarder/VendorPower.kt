/*
 * Sends the user to a phone maker's own screen for letting apps start in the background, when the
 * maker is in a fixed list. The manufacturer name picks a component, and opening tries that screen
 * first and then this app's App info.
 */
package com.zenrilor.smsforwarder

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.util.Locale

/** Phone makers that keep apps from starting by themselves unless the user allows it. */
object VendorPower {
    private const val MIUI = "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"
    private const val COLOROS = "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity"
    private const val EMUI = "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"

    /** Each maker's auto-start screen. */
    private val screens = mapOf(
        "xiaomi" to MIUI, "redmi" to MIUI, "poco" to MIUI,
        "oppo" to COLOROS, "realme" to COLOROS,
        "huawei" to EMUI, "honor" to EMUI,
        "vivo" to "com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "oneplus" to "com.oneplus.security/com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
    )

    /**
     * Locale.ROOT keeps the lowercasing the same whatever the phone's language. A maker not in the
     * list gives null.
     */
    private fun screen() = screens[Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT)]

    /**
     * True only for makers in the map.
     */
    fun needsAutoStart() = screen() != null

    /** Opens the maker's auto-start screen, else this app's App info. */
    fun openAutoStart(context: Context) {
        val intents = listOfNotNull(
            screen()?.let { Intent().setComponent(ComponentName.unflattenFromString(it)) },
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
        )
        // The first intent that starts is used. An exception, such as a screen that doesn't exist,
        // moves on to the next intent, and if both fail nothing opens.
        for (intent in intents) {
            try {
                context.startActivity(intent)
                return
            } catch (_: Exception) {
            }
        }
    }
}
