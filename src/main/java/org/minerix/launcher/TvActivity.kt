/*
 * Shows the Live TV entry screen: it either hands off to the combined library, or loads the saved
 * provider on a worker thread and then opens the guide or a login form. All background work goes
 * through async, which runs one job at a time and delivers its result on the UI thread only if the
 * generation counter is unchanged. Any page change or cancel() therefore makes older results be
 * ignored. The login form collects Xtream details, and connectProvider validates, authenticates,
 * saves and then either finishes or opens the guide. The editing flag records that the form is
 * showing, which changes how resume and Back behave.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors
import java.util.concurrent.Future

class TvActivity : Activity() {
    private lateinit var store: CredentialStore
    private lateinit var status: TextView
    private lateinit var body: LinearLayout
    /**
     * Runs one job at a time in submission order; shut down in onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var job: Future<*>? = null
    /**
     * Bumped by cancel(); async captures it at submit time and drops any callback whose captured
     * value no longer matches.
     */
    private var generation = 0
    private var client: XtreamClient? = null
    private var provider: org.minerix.launcher.Provider? = null

    private var selectedCategory: String? = null
    private var channels: List<LiveChannel> = emptyList()
    /**
     * True only while the login form is showing; it blocks the combined-library redirect on resume
     * and makes Back return to the guide.
     */
    private var editing = false

    private fun dp(value: Int): Int = TvUi.dp(this, value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On this path store is never initialised, so the early return keeps later code from
        // touching it.
        if (combinedBrowse()) { openCombined(); return }
        store = CredentialStore(this)
        page("Live TV")
        status.text = "Opening your provider…"
        async(
            { store.load() },
            {
                // With add_provider set, provider stays null, so the form opens empty and without
                // Disconnect, and Cancel finishes instead of opening the guide.
                provider = it.takeUnless { intent.getBooleanExtra("add_provider", false) }
                // For example, a saved provider with no extras opens the guide, which gets
                // last=true only when last was requested and this is a fresh start, not a
                // recreation; a missing provider or the setup extra opens the form.
                if (it == null || intent.getBooleanExtra("setup", false)) setup() else
                    browser(intent.getBooleanExtra("last", false) && savedInstanceState == null)
            }
        ) { setup(it) }
    }

    /**
     * Combined browsing applies only when the option is on and the intent asked for neither setup
     * nor the last channel.
     */
    private fun combinedBrowse(): Boolean = ProviderLibraryOptions(this).combined &&
        !intent.getBooleanExtra("setup", false) && !intent.getBooleanExtra("last", false)

    private fun openCombined() {
        startActivity(ProviderLibraryOptions.library(this, SearchScope.LIVE))
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so an activity left in the background moves to the library once
        // the option is on, unless the form is being edited.
        if (!isFinishing && !editing && combinedBrowse()) openCombined()
    }

    private fun cancel() {
        // The counter is bumped first, so results already queued on the UI thread are discarded
        // even if cancelling the client or job has no effect.
        generation++
        client?.cancel()
        job?.cancel(true)
    }

    /**
     * Replaces the whole content view and cancels pending work, so results meant for an earlier
     * page never land in the new status label.
     */
    private fun page(title: String) {
        cancel()
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(30), dp(18), dp(30), dp(20))
            setBackgroundColor(Color.rgb(5, 15, 35))
        }
        body.addView(TvChrome(this, "Settings"), LinearLayout.LayoutParams(-1, dp(55)))
        body.addView(TvUi.label(this, title, 28f))
        status = TvUi.label(this, "", 16f).apply {
            setTextColor(0xFFBBD4F2.toInt())
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        body.addView(status)
        setContentView(body)
    }

    private fun <T> async(work: () -> T, success: (T) -> Unit, failure: (String) -> Unit = { status.text = it }) {
        val token = generation; job = worker.submit {
            val result = runCatching(work)
            runOnUiThread {
                // A stale or finishing activity ignores the result entirely, including failures.
                if (isFinishing || isDestroyed || token != generation) return@runOnUiThread
                result.onSuccess(success)
                result.exceptionOrNull()?.let {
                    // Only ProviderFailure messages are shown; any other exception becomes a
                    // generic prompt.
                    failure((it as? ProviderFailure)?.message ?: "Something went wrong. Check your details and try again.")
                }
            }
        }
    }

    private fun setup(message: String? = null) {
        // M3U providers are edited in M3USetupActivity, so this activity hands off and closes
        // without building the form.
        provider?.takeIf(org.minerix.launcher.Provider::isM3u)?.let {
            startActivity(
                Intent(this, M3USetupActivity::class.java)
                    .putExtra("managed_provider", true)
            )
            finish()
            return
        }
        editing = true
        page("Connect your TV provider")
        // Blocks screenshots and screen capture while credentials are on screen; browser() clears
        // the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Keeps the keyboard hidden until a field is actually edited, and resizes the layout when
        // it appears.
        window.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        status.text = message ?: "Enter your authorised provider's Xtream Codes login. OK edits a field; Back closes the keyboard."
        val fieldPane = ScrollView(this).apply { isFocusable = false }
        val fields = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fieldPane.addView(fields)
        // Zero height with weight 1 lets the scroll pane take the space left above the action row.
        body.addView(fieldPane, LinearLayout.LayoutParams(-1, 0, 1f))
        fields.addView(
            TvUi.button(this, "Automatic provider setup") {
                startActivity(
                    Intent(this, M3USetupActivity::class.java)
                        .putExtra("automatic", true)
                        .putExtra("managed_provider", provider != null)
                )
                finish()
            }
        )
        fields.addView(
            TvUi.button(this, "Use an M3U playlist URL instead") {
                startActivity(Intent(this, M3USetupActivity::class.java))
                finish()
            }
        )
        val server = field(fields, "Server URL", provider?.server.orEmpty(), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
            .apply { hint = "https://your-provider.example:port" }
        val username = field(fields, "Username", provider?.username.orEmpty(), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        // The password is never pre-filled, even when a provider is saved.
        val password = field(fields, "Password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            .apply { transformationMethod = PasswordTransformationMethod.getInstance() }
        val allowHttp = CheckBox(this).apply {
            id = View.generateViewId()
            text = "Allow HTTP (unencrypted connection)"
            textSize = 16f
            setTextColor(Color.WHITE)
            isChecked = provider?.allowHttp == true
            buttonTintList = ColorStateList.valueOf(0xFF65DBFF.toInt())
        }
        fields.addView(allowHttp)
        fields.addView(TvUi.label(this, "HTTP exposes your login and viewing traffic on the network. Use HTTPS whenever your provider supports it.", 14f))
        val actions = LinearLayout(this)
        // Declared before assignment so the click handler can pass the button itself to be
        // disabled and refocused.
        lateinit var connect: Button
        connect = TvUi.button(this, "Connect & save") {
            connectProvider(server, username, password, allowHttp, connect)
        }
        actions.addView(connect)
        actions.addView(TvUi.button(this, "Cancel") { if (provider != null) browser(false) else finish() },
            LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(14) })
        if (provider != null) {
            actions.addView(TvUi.button(this, "Disconnect") {
                AlertDialog.Builder(this)
                    .setTitle("Disconnect provider?")
                    .setMessage("Remove the saved account and channel history from this device?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Disconnect") { _, _ ->
                        cancel()
                        try {
                            store.clear()
                            SettingsStore(this).clearLastChannel()
                            provider = null
                            // With provider now null, setup() rebuilds an empty form without the
                            // Disconnect button.
                            setup()
                        } catch (e: Exception) {
                            status.text = "Could not remove saved details. Please try again."
                        }
                    }.show()
            }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(14) })
        }
        body.addView(actions)
        // Explicit focus links give a fixed D-pad order through the fields, checkbox and Connect
        // button.
        server.nextFocusDownId = username.id
        username.nextFocusDownId = password.id
        username.nextFocusUpId = server.id
        password.nextFocusUpId = username.id
        password.nextFocusDownId = allowHttp.id
        allowHttp.nextFocusUpId = password.id
        allowHttp.nextFocusDownId = connect.id
        connect.nextFocusUpId = allowHttp.id
        server.nextFocusForwardId = username.id
        username.nextFocusForwardId = password.id
        password.nextFocusForwardId = allowHttp.id
        server.requestFocus()
    }

    private fun field(parent: LinearLayout, label: String, value: String, type: Int): EditText {
        val labelView = TvUi.label(this, label, 16f).also(parent::addView)
        return EditText(this).apply {
            id = View.generateViewId()
            labelView.labelFor = id
            setSingleLine()
            inputType = type
            textSize = 18f
            imeOptions = EditorInfo.IME_ACTION_NEXT or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            setTextColor(Color.WHITE)
            setHintTextColor(Color.LTGRAY)
            background = TvUi.background(context)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setText(value)
            // Text is not written to saved instance state, so a typed password is not restored
            // after recreation.
            isSaveEnabled = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Excludes the field and its children from autofill.
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            }
            // Up and down are always consumed so the field cannot keep them for cursor movement;
            // focus moves only on the key-down event, not again on key-up.
            setOnKeyListener { view, keyCode, event ->
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP -> {
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            val direction = when (keyCode) {
                                KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                                else -> View.FOCUS_UP
                            }
                            view.focusSearch(direction)?.requestFocus()
                        }
                        true
                    }
                    else -> false
                }
            }
            parent.addView(this, LinearLayout.LayoutParams(-1, dp(48)))
        }
    }

    private fun connectProvider(
        server: EditText,
        username: EditText,
        password: EditText,
        allowHttp: CheckBox,
        connect: Button,
    ) {
        // Validation errors arrive as IllegalArgumentException and their message is shown without
        // any network call.
        val candidate = try {
            org.minerix.launcher.Provider.validate(
                server.text.toString(),
                username.text.toString(),
                password.text.toString(),
                allowHttp.isChecked,
            )
        } catch (error: IllegalArgumentException) {
            status.text = error.message
            return
        }
        getSystemService(INPUT_METHOD_SERVICE)
            .let { it as InputMethodManager }
            .hideSoftInputFromWindow(password.windowToken, 0)
        // Disabled to stop repeat submissions; both failure paths enable it again and give it
        // focus.
        connect.isEnabled = false
        status.text = "Checking your provider…"
        // Kept in client so cancel() can abort the request.
        val api = XtreamClient(candidate).also { client = it }
        async({ api.authenticate() }, { authenticated ->
            try {
                // Read before saving so the old and new account identities can be compared.
                val previous = store.load()
                store.save(authenticated, true)
                ProviderHealth.connected(this, authenticated)
                // A first or different account restores its cloud archive; reconnecting the same
                // account from outside the managed flow only forgets the last channel.
                if (previous == null || SeriesHistory.identity(previous) != SeriesHistory.identity(authenticated)) {
                    CloudProviderArchive.restore(this, authenticated)
                } else if (!intent.getBooleanExtra("managed_provider", false)) {
                    SettingsStore(this).clearLastChannel()
                }
                // The add and managed flows pin the new provider and then finish back to their
                // caller instead of opening the guide.
                if (intent.getBooleanExtra("add_provider", false) ||
                    intent.getBooleanExtra("managed_provider", false)) {
                    ProviderLibraryOptions(this).pinned = SeriesHistory.identity(authenticated)
                }
                provider = authenticated
                // Cleared once saved so the password no longer sits in the field.
                password.text.clear()
                if (intent.getBooleanExtra("add_provider", false) ||
                    intent.getBooleanExtra("managed_provider", false)) {
                    finish()
                } else {
                    browser(false)
                }
            } catch (error: Exception) {
                status.text = (error as? ProviderFailure)?.message ?: "Could not save the provider."
                connect.isEnabled = true
                connect.requestFocus()
            }
        }, {
            status.text = it
            connect.isEnabled = true
            connect.requestFocus()
        })
    }

    /**
     * Leaves edit mode and drops the secure flag before handing off to the guide, then closes this
     * screen.
     */
    private fun browser(autoLast: Boolean) {
        editing = false
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        startActivity(Intent(this, GuideActivity::class.java).putExtra("last", autoLast))
        finish()
    }

    @Deprecated("API 28 compatible remote Back")
    override fun onBackPressed() { if (editing && provider != null) browser(false) else finish() }
    /**
     * cancel() invalidates pending callbacks before the executor is shut down.
     */
    override fun onDestroy() { cancel(); worker.shutdownNow(); super.onDestroy() }
}
