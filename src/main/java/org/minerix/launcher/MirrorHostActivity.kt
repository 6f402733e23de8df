/*
 * Runs the shared-playback screen: a full-screen player view topped by a status bar of buttons,
 * all driven by one MirrorSession obtained at creation. Incoming intents pass content to the
 * session through accept. The session then calls back into update when its state changes and into
 * approval when a phone asks to pair. update rebinds the player, rewrites the status text and,
 * with the controller listener, decides whether the bar shows. onResume attaches the callbacks and
 * sleep timer that onStop detaches, so the two must stay balanced, and every dialog goes through
 * the one dialog field so onStop can dismiss it.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.media3.common.Player
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import org.json.JSONObject

class MirrorHostActivity : Activity() {
    private lateinit var video: PlayerView
    private lateinit var bar: LinearLayout
    private lateinit var status: TextView
    private lateinit var next: View
    /**
     * Null when obtaining failed or after the session was closed; every handler returns early on
     * null.
     */
    private var session: MirrorSession? = null
    private var dialog: AlertDialog? = null
    /**
     * Holds -1 while no countdown runs, so update can spot the moment a countdown ends.
     */
    private var lastCountdown = -1
    /**
     * Compared by identity so the view is rebound and the subtitle listener reinstalled only when
     * the session hands out a different player instance.
     */
    private var lastPlayer: Player? = null
    /**
     * Stays null when the player view has no surface view; the saved brightness is reapplied here,
     * on resume and after the brightness dialog.
     */
    private var pictureDimmer: View?=null

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        video = PlayerView(this).apply {
            keepScreenOn = true
            controllerShowTimeoutMs = 4_000
            setShowSubtitleButton(true)
            findViewById<PlayerControlView>(androidx.media3.ui.R.id.exo_controller)?.setAnimationEnabled(false)
        }
        val root = FrameLayout(this)
        root.addView(video, FrameLayout.LayoutParams(-1, -1))
        pictureDimmer=video.videoSurfaceView?.let{PictureBrightness.attach(it)}
        PictureBrightness.apply(pictureDimmer,PictureBrightness.get(this))
        bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setBackgroundColor(0xd0081830.toInt())
        }
        status = CinemaUi.label(this, "Preparing shared playback…", 15f)
        bar.addView(status, LinearLayout.LayoutParams(0, -2, 1f))
        next = CinemaUi.button(this, "Next Episode") { session?.next() }
        bar.addView(next, LinearLayout.LayoutParams(dp(135), dp(42)))
        bar.addView(CinemaUi.button(this, "Browse") { browse() }, LinearLayout.LayoutParams(dp(100), dp(42)))
        val tv = DeviceForm.television(this)
        val options = CinemaUi.button(this, if (tv) "Options" else "⋮") { options() }
        options.contentDescription = "Options"
        bar.addView(options, LinearLayout.LayoutParams(dp(if (tv) 100 else 44), dp(42)))
        root.addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        setContentView(root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        video.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { updateBar() })
        // If obtaining throws, session stays null and the only way out is Back; the buttons above
        // then do nothing.
        runCatching { MirrorSession.obtain(this) }.onSuccess {
            session = it
            accept(intent)
        }.onFailure {
            AlertDialog.Builder(this)
                .setTitle("Watch Together unavailable")
                .setMessage("Check your provider and home network, then try again.")
                .setPositiveButton("Back") { _, _ -> finish() }
                .show()
        }
    }

    // Leaves the shared player and returns to the home screen for this device form.
    @Deprecated("API 28 remote")
    override fun onBackPressed() {
        session?.leavePlayer()
        val home = if (DeviceForm.television(this)) MainActivity::class.java else MobileActivity::class.java
        startActivity(Intent(this, home).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }
    /**
     * setIntent keeps the activity's intent current for anything that reads it later.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); accept(intent) }
    private fun accept(intent: Intent) {
        val current = session ?: return
        // Only intents carrying content load it; any other intent just reattaches the callbacks
        // and may prompt for pairing. previousCapture is read and cleared in one step, so a single
        // cached capture is handed to at most one load.
        if (intent.hasExtra("id") || intent.hasExtra("variants")) {
            val cached = previousCapture.also { previousCapture = null }
            current.load(intent, cached)
        }
        current.attach({ update() }) { id, digits -> approval(id, digits) }
        // Scoped sessions never prompt for pairing. Otherwise the QR invite appears only if there
        // is no trusted phone, no signed-in account and no connection; a known phone that is not
        // yet connected gets a toast instead.
        if (current.isScoped) return
        if (!current.hasTrustedPhone() && !MirrorAccount.signedIn(this) && !current.server.gate.connected()) invite()
        else if (!current.server.gate.connected())
            Toast.makeText(this, "On your phone, select Connect to My TV. No new QR code is needed.", Toast.LENGTH_LONG).show()
    }
    private fun update() {
        val current = session ?: return
        // The live-UI update and the subtitle click handler are tied to the new player, so they
        // are redone inside the identity check.
        current.player.let { p -> if (p !== lastPlayer) { video.player = p; lastPlayer = p; MirrorLiveUi.update(video, current.isLive()); video.findViewById<View>(androidx.media3.ui.R.id.exo_subtitle)?.setOnClickListener { p?.let { player -> MirrorCaptions.show(this, player) } } } }
        val countdown = current.countdown()
        // A countdown of 5 gives "Next episode in 5 seconds · MENU to cancel"; -1 falls back to
        // the session's message.
        val text = if (countdown >= 0) "Next episode in $countdown seconds · MENU to cancel" else current.message
        // Comparing first avoids resetting identical text on every session callback.
        if (status.text.toString()!=text) status.text = text
        next.visibility = if (current.hasNext()) View.VISIBLE else View.GONE
        // Runs once, on the step from a running countdown to -1, hiding controls the countdown had
        // kept up.
        if (countdown < 0 && lastCountdown >= 0) video.hideController()
        lastCountdown = countdown; updateBar()
    }

    private fun updateBar() {
        // The bar shows when the controller is fully visible, a countdown is running, there is no
        // player yet, or the player reports an error.
        val controls = video.isControllerFullyVisible ||
            lastCountdown >= 0 || session?.player == null || session?.player?.playerError != null
        bar.visibility = if (controls) View.VISIBLE else View.GONE
    }
    private fun browse() {
        val current = session ?: return
        MirrorBrowse.show(this,
            source = { data, callback -> Thread { callback(runCatching { current.catalogue.load(data) }) }.start() },
            select = { choice -> current.control(JSONObject().put("op", "select").put("choice", choice)) })
    }
    private fun options() {
        val current = session ?: return
        // Labels are added conditionally, and the click handler matches on label text rather than
        // position, so the strings here and in the when branches must stay identical.
        val labels = ArrayList<String>()
        if (!current.isScoped) labels += "Connect Phone"
        labels += "Browse Live TV, Movies & Shows"
        if (current.hasNext()) labels += "Next Episode"
        if (current.countdown() >= 0) labels += "Cancel Next Episode"
        labels += listOf("Subtitles", "Sleep timer", "Picture brightness")
        if (!current.isScoped) labels += "Forget Saved Phone"
        labels += "Stop Sharing"
        val builder = AlertDialog.Builder(this).setTitle("Watch Together")
        dialog = builder.setItems(labels.toTypedArray()) { _, which ->
            when (labels[which]) {
                "Connect Phone" -> invite()
                "Browse Live TV, Movies & Shows" -> browse()
                "Next Episode" -> current.next()
                "Cancel Next Episode" -> current.cancelNext()
                "Subtitles" ->
                    current.player?.let { MirrorCaptions.show(this, it) }
                "Sleep timer" ->
                    dialog = BedtimeUi.timer(this)
                "Picture brightness" ->
                    dialog = BedtimeUi.brightness(this) {
                        PictureBrightness.apply(pictureDimmer, PictureBrightness.get(this))
                    }
                "Forget Saved Phone" ->
                    AlertDialog.Builder(this)
                        .setTitle("Forget this phone?")
                        .setMessage("The saved phone will need to scan and be approved again. Devices signed into your MineRix account can still connect while sharing is enabled.")
                        .setPositiveButton("Forget") { _, _ -> current.forget() }
                        .setNegativeButton("Cancel", null).show()
                "Stop Sharing" -> {
                    // Nulling the session before finish means onStop's detach finds nothing to
                    // detach.
                    current.close(); session = null; finish()
                }
            }
        }
        .setNegativeButton("Keep Watching", null).show()
    }
    private fun invite() {
        val current = session ?: return
        // An already connected phone needs no new code; an expired invitation is refreshed first.
        if (current.server.gate.connected()) {
            Toast.makeText(this, "Your phone is already connected.", Toast.LENGTH_SHORT).show()
            return
        }
        if (current.server.gate.expired()) current.server.gate.refreshInvitation()
        // The fragment is the invitation JSON, encoded as UTF-8 and then passed through
        // CloudCrypto.b64.
        val link = "https://tv-share.example/join#" +
            CloudCrypto.b64(current.server.invitation().toString().toByteArray(Charsets.UTF_8))
        // The 320×320 bit matrix is copied pixel by pixel into the bitmap, black where a bit is
        // set, which is 102,400 setPixel calls.
        val bits = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 320, 320)
        val bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.RGB_565)
        for (y in 0 until 320) for (x in 0 until 320) bitmap.setPixel(x, y, if (bits[x, y]) Color.BLACK else Color.WHITE)
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        row.addView(ImageView(this).apply { setImageBitmap(bitmap) }, LinearLayout.LayoutParams(dp(220), dp(220)))
        row.addView(CinemaUi.label(this, "Already paired, or signed into the same MineRix account? Select Connect to My TV on your phone.\n\nFor a new guest phone, scan this code once and approve the matching number. MineRix will remember that phone on this TV. You can forget it in Options.", 16f).apply {
            setPadding(dp(18), 0, 0, 0)
        }, LinearLayout.LayoutParams(dp(330), -2))
        // Any open dialog, such as the options list, is closed before the invite replaces it.
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this).setTitle("Connect your phone").setView(row).setNegativeButton("Keep Watching", null).show()
    }
    private fun approval(id: String, digits: String) {
        // Allow approves and hides the controller, while Deny or cancelling answers with a
        // refusal. Android's dismiss() does not fire the cancel listener, so when onStop or a
        // newer dialog closes this one, no answer is sent.
        dialog?.dismiss(); dialog = AlertDialog.Builder(this).setTitle("Remember $id?")
            .setMessage("Compare this code with your phone:\n\n$digits\n\nAllow it to watch and control this TV during future Watch Together sessions without scanning again. Only approve your own phone.")
            .setPositiveButton("Allow & Remember") { _, _ -> session?.approve(digits, true); video.hideController() }
            .setNegativeButton("Deny") { _, _ -> session?.approve(digits, false) }
            .setOnCancelListener { session?.approve(digits, false) }.show()
    }
    /**
     * If the process-wide active session is no longer this screen's session, the screen drops its
     * reference and goes to MainActivity. Otherwise it reapplies brightness and reattaches the
     * session callbacks.
     */
    override fun onResume() { super.onResume(); val current=session; if(current!=null && MirrorSession.active!=current){ session=null; startActivity(Intent(this,MainActivity::class.java)); finish(); return}; PictureBrightness.apply(pictureDimmer,PictureBrightness.get(this)); session?.attach({ update() }) { id, digits -> approval(id, digits) }
        // When the timer fires, the session is closed, the player is unbound, keep-screen-on is
        // cleared and the screen finishes.
        SleepTimer.get(this).attach(this) { session?.close(); session = null; video.player = null; window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); finish() } }
    /**
     * Clearing lastPlayer makes the next update after resume bind the player to the view again.
     */
    override fun onStop() { SleepTimer.get(this).detach(this); dialog?.dismiss(); session?.detach(); video.player=null; lastPlayer=null; super.onStop() }
    /**
     * MENU opens the options on key-up and is consumed, which matches the "MENU to cancel"
     * countdown text.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean { if (event.action==KeyEvent.ACTION_UP && event.keyCode==KeyEvent.KEYCODE_MENU) { options(); return true }; return super.dispatchKeyEvent(event) }
    private fun dp(v: Int) = TvUi.dp(this, v)
    /**
     * A volatile hand-off slot that accept reads and clears when content is loaded.
     */
    companion object { @Volatile var previousCapture: LiveDvrSession? = null }
}
