/*
 * Lets the user enter, test and save Xtream provider credentials, or hand off to M3U setup. Unless
 * add_provider is set, it loads the saved provider, and a saved M3U provider redirects straight to
 * M3U setup. Test & Save validates input on the UI thread and authenticates on a single worker
 * thread. The result is then applied back on the UI thread: saving, recording health, restoring
 * cloud data when the provider identity changed, and pinning and finishing in add or managed mode.
 * onDestroy cancels any running check and stops the worker.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import java.util.concurrent.Executors

class MobileProviderActivity : Activity() {
    /**
     * One thread, so repeated taps on Test & Save run their checks one after another rather than
     * at the same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Kept so onDestroy can cancel an authentication still in progress.
     */
    private var client: XtreamClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this credential-showing window out of screenshots and non-secure
        // displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val addProvider = intent.getBooleanExtra("add_provider", false)
        // A load failure is treated like having no saved provider, so the form opens empty.
        val preparedProvider = if (addProvider) null else runCatching {
            CredentialStore(this).load()
        }.getOrNull()
        if (preparedProvider?.isM3u == true) {
            startActivity(
                Intent(this, M3USetupActivity::class.java)
                    .putExtra("managed_provider", true)
            )
            finish(); return
        }
        val body = MobileUi.page(this, "Your TV provider")
        MobileUi.button(body, "Use M3U playlist URL instead") {
            startActivity(Intent(this, M3USetupActivity::class.java)); finish()
        }
        body.addView(MobileUi.text(this,
            "Configure your authorised Xtream provider here, or use your " +
                "MineRix account website and encrypted Cloud Sync. Provider " +
                "credentials stay separate from your MineRix account."))
        MobileUi.button(body, "Automatic provider setup") {
            // managed_provider is the inverse of add_provider, so the automatic flow manages the
            // current provider unless a new one is being added.
            startActivity(Intent(this, M3USetupActivity::class.java)
                .putExtra("automatic", true)
                .putExtra("managed_provider", !intent.getBooleanExtra(
                    "add_provider", false)))
            finish()
        }
        val current = if (addProvider) null else runCatching {
            CredentialStore(this).load()
        }.getOrNull()
        val server = createField(body, "Server URL")
        server.setText(current?.server ?: "")
        val username = createField(body, "Username")
        username.setText(current?.username ?: "")
        // The password field is never prefilled from the saved provider.
        val password = createField(body, "Password", secure = true)
        val allowHttp = CheckBox(this).apply {
            text = "Allow HTTP for this provider (unencrypted connection)"
            isChecked = current?.allowHttp == true
        }
        body.addView(allowHttp)
        val status = MobileUi.text(this, if (current == null)
            "No provider is configured." else
            "Leave Password blank to retain your saved password.")
        body.addView(status)

        MobileUi.button(body, "Test & Save Provider") {
            val prepared = runCatching {
                Provider.validate(server.text.toString(), username.text.toString(),
                    password.text.toString().ifEmpty { current?.password.orEmpty() },
                    allowHttp.isChecked)
            }
            // A validation error shows its message and stops here, so nothing is sent to the
            // network.
            prepared.exceptionOrNull()?.let { status.text = it.message }
            if (prepared.isSuccess) {
                val provider = prepared.getOrThrow()
                status.text = "Checking your provider…"
                worker.execute {
                    val result = runCatching {
                        XtreamClient(provider).also { client = it }.authenticate()
                    }
                    runOnUiThread {
                        // The check can finish after the user has left, so a finishing or
                        // destroyed activity is not touched.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        result.onSuccess { validated ->
                            val previous = CredentialStore(this).load()
                            CredentialStore(this).save(validated, true)
                            ProviderHealth.connected(this, validated)
                            if (previous == null || SeriesHistory.identity(previous)
                                != SeriesHistory.identity(validated)) {
                                CloudProviderArchive.restore(
                                    this, validated)
                            }
                            if (intent.getBooleanExtra("add_provider", false) ||
                                intent.getBooleanExtra("managed_provider", false)) {
                                ProviderLibraryOptions(this)
                                    .pinned = SeriesHistory.identity(validated)
                            }
                            password.text.clear()
                            status.text = "Provider saved securely. Your library is ready."
                            if (intent.getBooleanExtra("add_provider", false) ||
                                intent.getBooleanExtra("managed_provider", false)) {
                                finish()
                            }
                        }.onFailure {
                            // Only ProviderFailure messages reach the user; any other error shows
                            // the generic text.
                            status.text = (it as? ProviderFailure)?.message
                                ?: "Could not connect. Check your provider details and network."
                        }
                    }
                }
            }
        }
        MobileUi.button(body, "Back") { finish() }
    }

    private fun createField(body: LinearLayout, label: String, secure: Boolean = false): EditText {
        body.addView(MobileUi.text(this, label, 14f))
        return EditText(this).apply {
            isSingleLine = true
            inputType = if (secure) InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // importantForAutofill exists only from API 26, so older devices skip it.
            if (Build.VERSION.SDK_INT >= 26)
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            body.addView(this)
        }
    }

    override fun onDestroy() {
        // Cancels the client first, then interrupts the worker thread.
        client?.cancel(); worker.shutdownNow(); super.onDestroy()
    }
}
