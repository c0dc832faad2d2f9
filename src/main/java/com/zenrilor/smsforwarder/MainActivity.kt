package com.zenrilor.smsforwarder

import android.Manifest
import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zenrilor.smsforwarder.databinding.ActivityMainBinding
import java.time.Duration
import java.time.Instant
import java.util.Locale

/**
 * Single screen that shows either the four-step setup card before pairing or the paired status
 * view. Click handlers change Store or the fields below and then mostly call render(), which
 * recomputes every visibility and label from scratch rather than patching the previous state.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    /**
     * Stays uninitialised when Store construction throws in onCreate. The activity then finishes,
     * and onResume checks isInitialized before touching it.
     */
    private lateinit var store: Store

    /**
     * True while a pairing request thread is running. pair() returns early while it is set, so a
     * second tap or a second link cannot start a parallel request, and renderSetup disables the
     * submit button.
     */
    private var pairingBusy = false

    /**
     * Message shown under the code field. Any non-null value also keeps the code entry open in
     * renderSetup, so a failed attempt never collapses the field.
     */
    private var pairError: String? = null

    /**
     * Last well-formed code that arrived through an intent's "code" query parameter. It is kept so
     * retryPair can send it again, and it is cleared only after a successful pairing.
     */
    private var pendingCode: String? = null

    /**
     * Set when the user opens the code field or a pairing attempt fails. It is reset only on
     * success, so the field stays visible across repaints.
     */
    private var enteringCode = false

    /**
     * Key read by the primary button's click handler. showPrimary sets it during each render; any
     * key not listed in that handler falls through to askForSms.
     */
    private var primaryAction = "notifications"

    /**
     * Re-entry guard. Replacing the Editable's text inside afterTextChanged fires afterTextChanged
     * again, and without the flag the cleaned text would be normalised a second time.
     */
    private var suppressCode = false

    /**
     * Guard for render's own setChecked call. Without it, every repaint would run the switch
     * listener, write to the store and, on Android 13 and later, launch the notification
     * permission request.
     */
    private var suppressAlert = false

    /**
     * Running pulse on the live dot. It is kept so pulseLive and onPause can cancel it; null when
     * no pulse is running.
     */
    private var livePulse: ObjectAnimator? = null

    /**
     * Handles the answer to the POST_NOTIFICATIONS request started by the payment-alert switch. A
     * grant needs no action because the store already holds true.
     */
    private val notificationLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                store.paymentAlert = false
                // Unchecking the switch here also fires its listener with false, which writes the
                // same value again and launches nothing.
                binding.paymentAlert.isChecked = false
                toast("Alerts stay off until notification permission is allowed.")
            }
        }

    /**
     * Records the SMS permission outcome. smsDenials counts consecutive refusals and is reset on
     * any grant, so askForSms and step 2 only change behaviour after two refusals in a row.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val smsGranted = results[Manifest.permission.RECEIVE_SMS] == true
            store.smsPrompted = true
            if (smsGranted) {
                store.smsDenials = 0
                store.smsSkipped = false
                toast("SMS access allowed. Only payment texts are forwarded.")
            } else {
                store.smsDenials += 1
                // Only the first refusal gets a toast. From the second one on, the setup card
                // itself switches to the app-settings wording.
                if (store.smsDenials < 2) {
                    toast("SMS access was not allowed. Payment texts stay on this phone.")
                }
            }
            render()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Store is built in a try block because its constructor can throw. The activity then
        // closes with a toast instead of running with no storage, which is why later lifecycle
        // methods check isInitialized.
        try {
            store = Store(this)
        } catch (_: Exception) {
            Toast.makeText(this, "This phone could not open secure storage.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Dispatches on primaryAction, which the most recent render chose. The button's meaning
        // therefore always matches the state painted last.
        binding.primaryButton.setOnClickListener {
            when (primaryAction) {
                "turn-on" -> turnForwardingBackOn()
                "resume" -> {
                    // Clearing the flag and hiding the reminder before render keeps the reminder
                    // notification and the hero in step.
                    store.paused = false
                    PauseNotice.hide(this)
                    render()
                }
                "battery" -> askForBatteryExemption()
                "sms-settings" -> openAppSettings()
                "pair" -> retryPair()
                "notifications" -> askForNotifications()
                else -> askForSms()
            }
        }
        binding.notNowLink.setOnClickListener {
            store.smsSkipped = true
            render()
        }

        binding.step1Action.setOnClickListener { askForNotifications() }
        // Uses the same two-refusal threshold as askForSms, but checks the live permission first,
        // so a grant made in system settings takes effect immediately.
        binding.step2Action.setOnClickListener {
            if (store.smsDenials >= 2 && !smsGranted()) openAppSettings() else askForSms()
        }
        binding.step2NotNow.setOnClickListener {
            store.smsSkipped = true
            render()
        }
        binding.step2Allow.setOnClickListener { askForSms() }
        binding.step3Action.setOnClickListener { askForBatteryExemption() }
        // Only opens the code field. Nothing is sent until pairSubmit is tapped.
        binding.step4Action.setOnClickListener {
            enteringCode = true
            pairError = null
            render()
        }
        binding.step4Link.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/connect")))
        }
        binding.setShopButton.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/dashboard/settings")))
        }
        binding.pairSubmit.setOnClickListener { submitPairCode() }
        binding.pairCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            /** Accept whatever was copied — include a pasted "…?code=X" link, lowercase, or spaces. */
            override fun afterTextChanged(editable: Editable?) {
                // Returns early on the watcher's own replacement, and also when the text is
                // already normalised, which is what ends the recursion.
                if (suppressCode || editable == null) return
                val cleaned = normalizePairCode(editable.toString())
                if (cleaned == editable.toString()) return
                suppressCode = true
                // Replaces the whole content. For example, typing "abcd-efgh-jk" becomes
                // "ABCDEFGHJK" as it is entered.
                editable.replace(0, editable.length, cleaned)
                suppressCode = false
            }
        })

        binding.smsAllowButton.setOnClickListener { askForSms() }
        binding.batteryFixButton.setOnClickListener { askForBatteryExemption() }
        binding.autoStartButton.setOnClickListener { VendorPower.openAutoStart(this) }
        binding.turnOnButton.setOnClickListener { turnForwardingBackOn() }
        binding.testButton.setOnClickListener { sendTestNotice() }
        binding.pauseButton.setOnClickListener { confirmPause() }
        binding.notifFix.setOnClickListener { askForNotifications() }
        binding.unbindButton.setOnClickListener { confirmUnbind() }
        // The chosen value is stored before the permission request, so a later denial in
        // notificationLauncher can turn it back off.
        binding.paymentAlert.setOnCheckedChangeListener { _, checked ->
            if (suppressAlert) return@setOnCheckedChangeListener
            store.paymentAlert = checked
            // Only Android 13 and later have a runtime notification permission, so older versions
            // just store the choice.
            if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Handles a pairing code carried by the launch intent before the first paint.
        handlePairing(intent)
        render()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later calls to getIntent see this intent rather than the launch intent.
        setIntent(intent)
        handlePairing(intent)
        render()
    }

    override fun onResume() {
        super.onResume()
        // Guards against a resume after onCreate finished early on a storage failure.
        if (!::binding.isInitialized || !::store.isInitialized) return
        // Repaint whenever the listener state changes while this screen is open.
        ListenerState.onChange = { runOnUiThread { if (!isFinishing) render() } }
        // A grant made in system settings while the app was away clears the refusal count and the
        // skip flag.
        val smsOn = smsGranted()
        if (smsOn) {
            store.smsDenials = 0
            store.smsSkipped = false
        }
        // Paired: keep the heartbeat scheduled and pick up shop renames.
        if (!store.deviceKey.isNullOrBlank()) {
            HeartbeatWorker.schedule(this)
            refreshShop()
        }
        // Runs whether or not the phone is paired.
        refreshAllowlist()
        render()
    }

    override fun onPause() {
        // Removes the callback and stops the animator before the screen leaves the foreground.
        ListenerState.onChange = null
        livePulse?.cancel()
        livePulse = null
        super.onPause()
    }

    private fun askForNotifications() {
        if (PhoneAccess.notificationsOn(this)) {
            toast("Notification access is already on.")
            render()
            return
        }
        // A restricted app is guided through the restricted-settings fix before Notification Access.
        if (PhoneAccess.restricted(this)) {
            startActivity(Intent(this, RestrictedGuideActivity::class.java))
            return
        }
        PhoneAccess.openListenerSettings(this)
        toast("Turn on PayRelay, then come back. Keep GCash and Maya notifications on.")
    }

    /** Refresh the notification-package allowlist from the portal. Only overwrites the
     *  local cache with a non-empty list, so a failed request keeps the cached one. */
    private fun refreshAllowlist() {
        // Network call on a plain thread, off the main thread. Failures are swallowed and nothing
        // is repainted afterwards.
        Thread {
            val fresh = try {
                Net.notificationPackages(store.deviceKey)
            } catch (_: Exception) {
                null
            }
            // An empty or null answer never replaces the cached list.
            if (!fresh.isNullOrEmpty()) store.saveNotificationPackages(fresh)
        }.start()
    }

    private fun askForSms() {
        if (smsGranted()) {
            toast("SMS access is already allowed.")
            render()
            return
        }
        // After two refusals, the app settings page is opened instead of asking again.
        if (store.smsDenials >= 2) {
            openAppSettings()
            return
        }
        // On Android 13 and later, notification permission is requested together with SMS, so the
        // same dialog flow covers both.
        val permissions = mutableListOf(Manifest.permission.RECEIVE_SMS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        permissionLauncher.launch(permissions.toTypedArray())
    }

    private fun askForBatteryExemption() {
        if (batteryIgnored()) {
            toast("Battery exemption is already on.")
            render()
            return
        }
        try {
            // If no activity can handle this request, startActivity throws and the code falls back
            // to the general battery settings screens.
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            toast("Choose Allow if the phone asks. Then return here.")
        } catch (_: Exception) {
            openBatterySettings()
        }
    }

    /**
     * Tries each screen in order and stops at the first one that opens. If none can be opened,
     * only a toast with manual directions remains.
     */
    private fun openBatterySettings() {
        val candidates = listOf(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        )
        for (intent in candidates) {
            try {
                startActivity(intent)
                toast("Set PayRelay to Unrestricted, or Don't optimize.")
                return
            } catch (_: Exception) {
            }
        }
        toast("Open Settings, Apps, PayRelay, Battery, and choose Unrestricted.")
    }

    private fun openAppSettings() {
        try {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        } catch (_: Exception) {
            toast("Open Settings, Apps, PayRelay, Permissions, and allow SMS.")
        }
    }

    /**
     * Live check on each call, never cached, so render always reflects the current grant.
     */
    private fun smsGranted() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED

    private fun batteryIgnored(): Boolean {
        val powerManager = getSystemService(PowerManager::class.java)
        return powerManager.isIgnoringBatteryOptimizations(packageName)
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Accepts 8 to 12 letters or digits in either case after trimming, for example " abc123xyz9 ".
     * Anything else is ignored silently. The code is saved either way, but it is only sent at once
     * when no device key is stored yet.
     */
    private fun handlePairing(intent: Intent?) {
        val code = intent?.data?.getQueryParameter("code")?.trim().orEmpty()
        if (!Regex("^[A-Za-z0-9]{8,12}$").matches(code)) return
        pendingCode = code
        if (store.deviceKey.isNullOrBlank()) pair(code)
    }

    private fun retryPair() {
        // Does nothing when no code has arrived through an intent.
        val code = pendingCode ?: return
        pair(code)
    }

    /** Pair from what was typed. A malformed code shows an error and keeps the field open. */
    private fun submitPairCode() {
        // Stricter than handlePairing: exactly 10 characters from the code alphabet after
        // normalising. Anything else stops here without any network call.
        val code = normalizePairCode(binding.pairCode.text?.toString().orEmpty())
        if (!Regex("^[A-Z2-9]{10}$").matches(code)) {
            pairError = PAIR_ERROR_INVALID
            render()
            return
        }
        pair(code)
    }

    /**
     * Reduce a typed or pasted code, or a link carrying "code=", to the bare code:
     * uppercase, only characters of the code alphabet, at most ten of them.
     */
    private fun normalizePairCode(raw: String): String {
        // A "code=" parameter found anywhere in the text wins over the rest, case-insensitively.
        // For example, "code=abcd2345ef" becomes "ABCD2345EF". Otherwise the raw text is used. The
        // filter drops anything outside the code alphabet, including I, O, 0 and 1.
        val code = Regex("(?i)code=([A-Za-z0-9]{8,12})").find(raw)?.groupValues?.get(1) ?: raw
        return code.uppercase(Locale.ROOT)
            .filter { it in "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" }
            .take(10)
    }

    private fun pair(code: String) {
        // Single-flight guard. The flag is cleared only on the main thread, once the result
        // arrives.
        if (pairingBusy) return
        pairingBusy = true
        pairError = null
        // Paints the busy state, with the disabled "Pairing..." button, before the request starts.
        render()
        Thread {
            val result = Net.pair(code.uppercase(), Build.MODEL ?: "Android phone")
            // All field and view changes happen back on the main thread, so the pairing fields are
            // never written from the worker thread.
            runOnUiThread {
                pairingBusy = false
                val paired = result.result
                if (paired == null) {
                    // Leave the code-entry field open so the user can correct the code.
                    enteringCode = true
                    pairError = pairMessage(result.reason, result.message)
                } else {
                    // Key and shop name are saved before the forwarding and heartbeat work starts,
                    // so that work runs with the new key.
                    store.deviceKey = paired.deviceKey
                    if (!paired.shopName.isNullOrBlank()) store.shopName = paired.shopName
                    pendingCode = null
                    enteringCode = false
                    pairError = null
                    ForwardWorker.enqueue(this)
                    HeartbeatWorker.schedule(this)
                    refreshShop()
                }
                render()
            }
        }.start()
    }

    /**
     * Turns a failure reason into user text. For "phone_limit", a non-blank server message is
     * preferred; any unknown reason reads as an invalid code.
     */
    private fun pairMessage(reason: String, server: String?) = when (reason) {
        "offline" -> "No internet"
        "expired" -> "Code expired - get a new one"
        "phone_limit" -> server?.takeIf { it.isNotBlank() } ?: "This shop cannot add another phone."
        "used" -> "This code was already used. Get a new one."
        else -> PAIR_ERROR_INVALID
    }

    /** Pick up a shop name renamed in the portal; nothing changes on failure. */
    private fun refreshShop() {
        // Does nothing when the phone is not paired. The key is read once here, so a later unbind
        // does not change it for the running thread.
        val deviceKey = store.deviceKey ?: return
        Thread {
            val heartbeat = try {
                Net.heartbeat(deviceKey)
            } catch (_: Exception) {
                return@Thread
            }
            // Repaints only when the name actually changed, and only while the activity is not
            // finishing.
            if (heartbeat.ok && heartbeat.shopName != store.shopName) {
                store.shopName = heartbeat.shopName
                runOnUiThread { if (!isFinishing) render() }
            }
        }.start()
    }

    private fun confirmUnbind() {
        // getButton returns the button only after show(), which is why the colour is applied at
        // the end of the chain.
        AlertDialog.Builder(this)
            .setTitle("Unbind this phone?")
            .setMessage("Payment notices will stop until you scan a new pairing code.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Unbind") { _, _ -> unbind() }
            .show()
            .getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(this, R.color.danger))
    }

    private fun unbind() {
        // The key is read before clear() wipes it, so the unbind request can still name this
        // device.
        val deviceKey = store.deviceKey
        store.clear()
        // Pause state and its reminder are reset explicitly, so an unpaired phone keeps no paused
        // notice.
        store.paused = false
        PauseNotice.hide(this)
        render()
        // The local reset has already been painted; the unbind request below runs in the
        // background and its failure is ignored.
        if (deviceKey.isNullOrBlank()) return
        Thread {
            try {
                Net.unbind(deviceKey)
            } catch (_: Exception) {
                // Best effort; local setup is already cleared.
            }
        }.start()
    }

    private fun confirmPause() {
        AlertDialog.Builder(this)
            .setTitle("Pause forwarding?")
            .setMessage("New payments will not be forwarded until you resume.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Pause") { _, _ ->
                store.paused = true
                // render, not this handler, shows the paused reminder notification.
                render()
            }
            .show()
    }

    private fun render() {
        // A blank key counts as unpaired, the same test used in onResume and handlePairing.
        val paired = !store.deviceKey.isNullOrBlank()

        // Read the facts once per paint; every branch below presents from these.
        val notices = PhoneAccess.notificationsOn(this)
        val sms = smsGranted()
        val smsDone = sms || store.smsSkipped
        val battery = batteryIgnored()
        val shop = shopLabel()

        show(binding.setupCard, !paired)
        show(binding.statusHero, paired)
        show(binding.detailsCard, paired)
        show(binding.unbindButton, paired)
        // Alerts stay visible in every paired state, even when forwarding has stopped.
        show(binding.alertRow, paired)
        show(binding.paymentAlert, paired)
        // Syncs the switch with the store without running its listener.
        suppressAlert = true
        binding.paymentAlert.isChecked = store.paymentAlert
        suppressAlert = false
        // Forwarding has stopped when notification access is off or the listener has let go.
        val stopped = paired && (!notices || forwardingStopped(notices))

        // Defaults for the state branches below; each one shows exactly what it needs.
        show(binding.allSetNote, false)
        show(binding.testButton, false)
        show(binding.pauseButton, false)
        show(binding.smsReason, false)
        show(binding.smsDeniedNote, false)
        show(binding.notNowLink, false)
        show(binding.turnOnButton, false)
        show(binding.liveRow, false)
        pulseLive(false)

        // Keep the paused reminder notification in sync with the toggle, whatever the state.
        if (paired && store.paused) PauseNotice.show(this) else PauseNotice.hide(this)

        if (!paired) {
            renderSetup(notices, sms, smsDone, battery)
            return
        }

        // The Shop card shows the real name; only an unset shop gets an action.
        binding.pairedValue.text = shop
        show(binding.setShopButton, shop == "Not set")

        pill(binding.notifPill, if (notices) "On" else "Off", if (notices) "ok" else "bad")
        show(binding.notifFix, !notices)
        pill(binding.smsPill, if (sms) "On" else "Off", if (sms) "ok" else "muted")
        show(binding.smsAllowButton, !sms)
        pill(binding.batteryPill, if (battery) "Unrestricted" else "Restricted", if (battery) "ok" else "warn")
        show(binding.batteryFixButton, !battery)
        show(binding.autoStartButton, VendorPower.needsAutoStart())
        showLastForwarded()

        // Order matters: a stopped state outranks paused, so a paused phone whose access was
        // turned off shows "Forwarding stopped".
        when {
            stopped -> {
                paintHero(HeroTone.Stopped)
                binding.heroTitle.text = "Forwarding stopped"
                binding.heroSubtitle.text = if (!notices) {
                    "Notification access is off. New payments will not be forwarded."
                } else {
                    "Payment notices are not being sent until you turn forwarding back on."
                }
                show(binding.turnOnButton, true)
                // The primary button stays hidden here. The dedicated turn-on button handles this
                // state, but the key is still set for consistency.
                showPrimary(false, "", "turn-on")
                binding.statusHero.contentDescription =
                    "Forwarding stopped. ${binding.heroSubtitle.text}"
            }
            store.paused -> {
                paintHero(HeroTone.Paused)
                binding.heroTitle.text = "Forwarding is paused"
                binding.heroSubtitle.text = "New payments will not be forwarded until you resume."
                showPrimary(true, "Resume forwarding", "resume")
                binding.statusHero.contentDescription =
                    "Forwarding is paused. ${binding.heroSubtitle.text}"
            }
            else -> {
                paintHero(HeroTone.On)
                binding.heroTitle.text = "Forwarding is on"
                binding.heroSubtitle.text = if (shop == "Not set") {
                    "Shop name is not set."
                } else {
                    "Payments are being sent to $shop"
                }
                show(binding.liveRow, true)
                pulseLive(true)
                // "All set" only when nothing else is left to fix.
                show(binding.allSetNote, sms && battery)
                show(binding.testButton, true)
                show(binding.pauseButton, true)
                // Leaves the hidden primary button mapped to askForNotifications.
                showPrimary(false, "", "notifications")
                binding.statusHero.contentDescription =
                    "Forwarding is on. Payments are being sent to $shop. Live."
            }
        }
    }

    /**
     * Stopped only when access is on, the listener is not bound, and either the store has recorded
     * a disconnect or the last process exit looks like a force-stop.
     */
    private fun forwardingStopped(notices: Boolean): Boolean =
        notices && !ListenerState.bound && (store.listenerDisconnected || recentForceStop())

    /** Whether the system's last recorded exit of this app was a force-stop after the
     *  listener last connected. Before the first connection, only a force-stop
     *  description counts. */
    private fun recentForceStop(): Boolean {
        // getHistoricalProcessExitReasons exists only from Android 11, so older versions never
        // report a force-stop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        // Process id 0 with a limit of 1 asks for the single most recent recorded exit of this
        // package.
        val info = getSystemService(ActivityManager::class.java)
            .getHistoricalProcessExitReasons(packageName, 0, 1)
            .firstOrNull() ?: return false
        val description = info.description ?: ""
        // listenerConnectedAt of 0 means no connection time is stored yet. In that case only the
        // description text counts, with no time check.
        if (store.listenerConnectedAt == 0L) return description.contains("force stop", true)
        // For example, with a stored connection time of 1000 and an exit with reason
        // REASON_USER_REQUESTED at 1500, the result is true; an exit stamped 900 gives false.
        return (description.contains("force stop", true) ||
            info.reason == ApplicationExitInfo.REASON_USER_REQUESTED) &&
            info.timestamp > store.listenerConnectedAt
    }

    /**
     * Re-request the listener. If it is still not bound shortly after, open the
     * listener settings, then repaint.
     */
    private fun turnForwardingBackOn() {
        // Without access there is nothing to rebind, so the access flow runs instead.
        if (!PhoneAccess.notificationsOn(this)) {
            askForNotifications()
            return
        }
        PhoneAccess.rebind(this)
        // Waits 700 ms after the rebind request, then checks ListenerState.bound. Only if it is
        // still false are the listener settings opened; either way the screen is repainted.
        binding.root.postDelayed({
            if (isFinishing) return@postDelayed
            if (!ListenerState.bound) PhoneAccess.openListenerSettings(this)
            render()
        }, 700L)
    }

    private fun sendTestNotice() {
        // Passing true is valid here because the notificationsOn check in the same condition
        // already holds.
        if (PhoneAccess.notificationsOn(this) && !forwardingStopped(true)) {
            TestNotice.post(this)
            // Refresh the last-forwarded line right away rather than waiting for a payment.
            store.lastForwardedAt = Instant.now().toString()
            store.lastForwardedKind = "test"
            // Amount and source are cleared so the test entry cannot show a previous payment's
            // details.
            store.lastForwardedAmount = null
            store.lastForwardedSource = null
            render()
            toast("Test notice posted on this phone. It is not a real payment.")
        } else {
            toast("Turn forwarding back on first.")
        }
    }

    /** Show the most recent forwarded payment, or "None yet" before the first one. A
     *  test notice shows only its time, with a test label. */
    private fun showLastForwarded() {
        val time = relativeForwarded(store.lastForwardedAt)
        // A test entry with an unreadable or missing time is not treated as a preview; it falls
        // through to the normal join, which shows "None yet".
        val preview = store.lastForwardedKind == "test" && time != "None yet"
        show(binding.testChip, preview)
        if (preview) {
            binding.lastValue.text = time
            return
        }
        // Blank parts are dropped. For example, amount "500", source "bank" and time "5 min ago"
        // join to "500 · bank · 5 min ago".
        val parts = listOfNotNull(
            store.lastForwardedAmount?.takeIf { it.isNotBlank() },
            store.lastForwardedSource?.takeIf { it.isNotBlank() },
            if (time == "None yet") null else time
        )
        binding.lastValue.text =
            if (parts.isEmpty()) "None yet" else parts.joinToString(" · ")
    }

    private enum class HeroTone { On, Paused, Stopped }

    /**
     * Each tone sets background, icon, icon tint and both text colours, so no colours carry over
     * from a previous tone. Paused is the only tone with a dark tint and dark text.
     */
    private fun paintHero(tone: HeroTone) {
        val subtitleColor = Color.parseColor("#F4FBF8")
        when (tone) {
            HeroTone.On -> {
                binding.statusHero.setBackgroundResource(R.drawable.bg_hero_on)
                binding.heroIcon.setImageResource(R.drawable.ic_check)
                binding.heroIcon.clearColorFilter()
                binding.heroTitle.setTextColor(Color.WHITE)
                binding.heroSubtitle.setTextColor(subtitleColor)
            }
            HeroTone.Paused -> {
                binding.statusHero.setBackgroundResource(R.drawable.bg_hero_paused)
                binding.heroIcon.setImageResource(R.drawable.ic_pause)
                binding.heroIcon.setColorFilter(ContextCompat.getColor(this, R.color.warning_ink))
                val title = ContextCompat.getColor(this, R.color.warning_ink)
                binding.heroTitle.setTextColor(title)
                binding.heroSubtitle.setTextColor(title)
            }
            HeroTone.Stopped -> {
                binding.statusHero.setBackgroundResource(R.drawable.bg_hero_stopped)
                binding.heroIcon.setImageResource(R.drawable.ic_alert)
                binding.heroIcon.clearColorFilter()
                binding.heroTitle.setTextColor(Color.WHITE)
                binding.heroSubtitle.setTextColor(subtitleColor)
            }
        }
        // The badge background is the same for all tones.
        binding.heroBadge.setBackgroundResource(R.drawable.bg_circle_white)
    }

    /**
     * Any kind other than "ok", "bad" or "warn" gets the muted chip and neutral text.
     */
    private fun pill(textView: TextView, label: String, kind: String) {
        textView.text = label
        textView.setBackgroundResource(
            when (kind) {
                "ok" -> R.drawable.chip_ok
                "bad" -> R.drawable.chip_off
                "warn" -> R.drawable.chip_warning
                else -> R.drawable.chip_muted
            }
        )
        textView.setTextColor(
            ContextCompat.getColor(
                this,
                when (kind) {
                    "ok" -> R.color.primary_ink
                    "bad" -> R.color.danger
                    "warn" -> R.color.warning_ink
                    else -> R.color.neutral_ink
                }
            )
        )
    }

    /** The hero's live cue: a pulsing dot, unless the system animator scale is off. */
    private fun pulseLive(on: Boolean) {
        // Any running pulse is always cancelled first, so repeated renders never stack animators.
        livePulse?.cancel()
        livePulse = null
        // Cancelling can leave the dot part-faded, so its alpha is restored to full.
        binding.liveDot.alpha = 1f
        if (!on) return
        // A failed read is treated as the normal scale of 1.
        val scale = try {
            Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        } catch (_: Exception) {
            1f
        }
        // Respect the system setting that turns animations off.
        if (scale == 0f) return
        // Fades between full and 35% alpha over 900 ms each way, repeating until cancelled.
        livePulse = ObjectAnimator.ofFloat(binding.liveDot, View.ALPHA, 1f, 0.35f).apply {
            duration = 900L
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
    }

    private fun showPrimary(visible: Boolean, label: String, action: String) {
        // The key is recorded even when the button is hidden, and the label only changes when the
        // button is visible.
        primaryAction = action
        show(binding.primaryButton, visible)
        if (visible) binding.primaryButton.text = label
    }

    /** The shop name to display, or "Not set" when it is empty, contains "@",
     *  or is the placeholder "your shop". */
    private fun shopLabel(): String {
        // Trims the name first. For example, "  your shop " and "a@b" both give "Not set", while
        // "Corner Store" is returned unchanged.
        val name = store.shopName?.trim().orEmpty()
        if (name.isEmpty() || name.contains("@") || name.equals("your shop", ignoreCase = true)) {
            return "Not set"
        }
        return name
    }

    /** Pre-pairing: the four setup steps in one card. */
    private fun renderSetup(
        notifications: Boolean,
        sms: Boolean,
        smsDone: Boolean,
        battery: Boolean,
    ) {
        // The first step still to do is the one that gets its button.
        val current = when {
            !notifications -> 1
            !smsDone -> 2
            !battery -> 3
            else -> 4
        }
        // True when SMS was refused at least twice and is still not granted. This is the same
        // threshold askForSms uses to open app settings instead.
        val deniedAndStuck = store.smsDenials >= 2 && !sms

        binding.setupStepLabel.text = "Step $current of 4"
        binding.setupProgress.max = 4
        binding.setupProgress.progress = current

        paintStep(
            binding.step1, binding.step1Mark, binding.step1Title, binding.step1Status,
            index = 1, current = current,
            state = if (notifications) "done" else "wait",
        )
        // A grant outranks an earlier skip, so a later grant shows "Done".
        val step2 = when {
            sms -> "done"
            store.smsSkipped -> "skipped"
            else -> "wait"
        }
        paintStep(
            binding.step2, binding.step2Mark, binding.step2Title, binding.step2Status,
            index = 2, current = current, state = step2,
        )
        paintStep(
            binding.step3, binding.step3Mark, binding.step3Title, binding.step3Status,
            index = 3, current = current,
            state = if (battery) "done" else "wait",
        )
        // Step 4 is never marked done, because a successful pairing hides the setup card
        // altogether.
        paintStep(
            binding.step4, binding.step4Mark, binding.step4Title, binding.step4Status,
            index = 4, current = current, state = "wait",
        )
        binding.step2Hint.text = if (current == 2 && deniedAndStuck) {
            "SMS access was denied. Allow it in app settings. We only read payment texts."
        } else {
            "Bank transfers and merchant QR payments arrive by text."
        }

        show(binding.step1Action, current == 1)
        show(binding.step2Action, current == 2)
        binding.step2Action.text = if (deniedAndStuck) "Open app settings" else "Allow SMS access"
        show(binding.step2NotNow, current == 2)
        // Offers SMS again after a skip, but only once the user has moved past step 2.
        show(binding.step2Allow, store.smsSkipped && !sms && current != 2)
        show(binding.step3Action, current == 3)

        // The code field opens on step 4 after a tap, after a failed attempt, or while a request
        // is running.
        val entering = current == 4 && (enteringCode || pairError != null || pairingBusy)
        show(binding.step4Action, current == 4 && !entering)
        show(binding.codeEntry, entering)
        show(binding.step4Link, current == 4)
        show(binding.step4Help, current == 4)
        binding.pairError.text = pairError
        show(binding.pairError, !pairError.isNullOrBlank())
        binding.pairSubmit.isEnabled = !pairingBusy
        binding.pairSubmit.text = if (pairingBusy) "Pairing..." else "Pair this phone"

        // Hides the paired-screen controls, including the primary button, so the setup card's own
        // step buttons are the only actions.
        show(binding.smsReason, false)
        show(binding.smsDeniedNote, false)
        show(binding.notNowLink, false)
        showPrimary(false, "", "pair")
    }

    private fun paintStep(
        card: LinearLayout,
        mark: TextView,
        title: TextView,
        status: TextView,
        index: Int,
        current: Int,
        state: String,
    ) {
        val isCurrent = index == current
        title.setTypeface(null, if (isCurrent) Typeface.BOLD else Typeface.NORMAL)
        // A resource id of 0 removes the background from steps that are not current.
        card.setBackgroundResource(if (isCurrent) R.drawable.bg_step_current else 0)

        val white = ContextCompat.getColor(this, R.color.white)
        val muted = ContextCompat.getColor(this, R.color.muted)
        when (state) {
            "done" -> {
                mark.text = "\u2713"
                mark.setBackgroundResource(R.drawable.bg_circle_primary)
                mark.setTextColor(white)
                status.text = "Done"
                status.setBackgroundResource(0)
                status.setPadding(0, 0, 0, 0)
                status.setTextColor(ContextCompat.getColor(this, R.color.primary_ink))
                show(status, true)
            }
            "skipped" -> {
                mark.text = index.toString()
                mark.setBackgroundResource(R.drawable.bg_circle_muted_fill)
                mark.setTextColor(muted)
                status.text = "Skipped"
                status.setBackgroundResource(R.drawable.chip_muted)
                // Converts 8 dp to pixels. At a density of 2.75 this gives 22 px horizontal
                // padding and 11 px vertical.
                val pad = (8 * resources.displayMetrics.density).toInt()
                status.setPadding(pad, pad / 2, pad, pad / 2)
                status.setTextColor(ContextCompat.getColor(this, R.color.neutral_ink))
                show(status, true)
            }
            else -> {
                mark.text = index.toString()
                mark.setBackgroundResource(
                    if (isCurrent) R.drawable.bg_circle_primary else R.drawable.bg_circle_muted_fill
                )
                mark.setTextColor(if (isCurrent) white else muted)
                show(status, false)
            }
        }
    }

    private fun relativeForwarded(iso: String?): String {
        // A missing, blank or unparsable time reads as "None yet".
        if (iso.isNullOrBlank()) return "None yet"
        val minutes = try {
            Duration.between(Instant.parse(iso), Instant.now()).toMinutes()
        } catch (_: Exception) {
            return "None yet"
        }
        // Integer division rounds down. For example, 90 minutes gives "1 hr ago" and 3000 gives "2
        // day ago"; a time in the future gives negative minutes, which read as "Just now".
        return when {
            minutes < 1 -> "Just now"
            minutes < 60 -> "$minutes min ago"
            minutes < 1440 -> "${minutes / 60} hr ago"
            else -> "${minutes / 1440} day ago"
        }
    }

    private fun show(view: View, visible: Boolean) {
        // GONE, not INVISIBLE, so hidden views take no layout space.
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private companion object {
        /** Shown for a malformed or unrecognised pairing code. */
        const val PAIR_ERROR_INVALID = "Code not found - check and try again"
    }
}
