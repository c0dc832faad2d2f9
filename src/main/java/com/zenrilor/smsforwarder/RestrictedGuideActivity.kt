/*
 * A guide with two buttons for a phone that still restricts this app. One button opens App info
 * for this package. The other opens the listener settings and closes the guide, so coming back
 * lands on the screen that opened it.
 */
package com.zenrilor.smsforwarder

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/** Guides an app held back by Android 13's restricted settings: App info first, where they are
 *  allowed, then notification access. */
class RestrictedGuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restricted_guide)
        findViewById<View>(R.id.openAppInfo).setOnClickListener {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
        findViewById<View>(R.id.openNotificationAccess).setOnClickListener {
            PhoneAccess.openListenerSettings(this)
            finish()
        }
    }
}
