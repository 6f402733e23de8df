/*
 * Onboarding screen that lets the user restore a provider through sign-in, enter provider details,
 * open cloud access settings, or skip setup. While the activity is started it subscribes to
 * CloudSync, and on every resume and sync event it re-checks the status. Once stored provider
 * credentials load, or the user skips, it records completion in shared preferences, opens
 * MainActivity and finishes. The restoring flag survives recreation through the saved instance
 * state, and it switches the status text to restore progress. The companion's needed tells callers
 * whether this screen is still required.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class SetupActivity : Activity() {
    private var status: TextView? = null
    /**
     * Set only by the sign-in button or restored from saved state; it gates the cloud restore on
     * resume and the restore-progress messages.
     */
    private var restoring = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps an in-progress restore alive if the activity is recreated while the account screen
        // is on top.
        restoring = savedInstanceState?.getBoolean("restoring") == true
        val page = MobileUi.page(this, "Welcome to MineRix")
        page.addView(MobileUi.text(this, "Your TV. Your universe.", 21f))
        page.addView(MobileUi.text(this,
            "MineRix is a media player. It does not supply TV channels, films, subscriptions or viewing rights. " +
                "Only connect services and watch content you are authorised to access. You are responsible for " +
                "checking your provider and permissions. Premium pays for MineRix application features, not IPTV " +
                "content. Nothing in this notice limits your statutory rights.", 14f))
        val instructions = MobileUi.text(this,
            "Sign in to restore your encrypted provider, or set up an authorised provider directly. Free streaming does not require a MineRix account.")
        // update writes its messages into this view and does nothing while it is null.
        status = instructions
        page.addView(instructions)
        MobileUi.button(page, "Sign In & Restore My Provider") {
            // Set before launching so that returning here runs the cloud configure and inspect in
            // onResume.
            restoring = true
            startActivity(Intent(this, AccountActivity::class.java))
        }.requestFocus()
        MobileUi.button(page, "Enter Provider Details") {
            // Television devices use TvActivity with the setup extra, and all other devices use
            // the phone provider screen.
            startActivity(if (DeviceForm.television(this)) Intent(this, TvActivity::class.java).putExtra("setup", true)
                          else Intent(this, MobileProviderActivity::class.java))
        }
        MobileUi.button(page, "Cloud Access & Device Approval") {
            startActivity(Intent(this, CloudSettingsActivity::class.java))
        }
        MobileUi.button(page, "Continue for Free / Set Up Later") {
            complete()
        }
        page.addView(MobileUi.text(this,
            "Simple Account Sync restores your library after sign-in. Private Vault accounts need a cloud password or device approval once. " +
            "On Android phones you can also connect to your TV with Watch Together.", 14f))
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unsubscribe in onStop, so sync callbacks only refresh the status while
        // the screen is started.
        CloudSync.subscribe(this) { update() }
    }

    override fun onStop() {
        CloudSync.unsubscribe(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume while restoring, so each return from another screen inspects the
        // cloud state again. Without CLOUD_BACKUP no cloud call is made.
        if (restoring && Membership.allows(this, PremiumFeature.CLOUD_BACKUP)) {
            CloudSync.configure(this, true)
            CloudSync.inspect(this)
        }
        update()
    }

    private fun update() {
        val label = status ?: return
        if (isFinishing) return
        // Credentials that throw while loading count as absent. Credentials that load end setup,
        // which is how a successful restore or direct entry leaves this screen.
        if (runCatching { CredentialStore(this).load() }.getOrDefault(null) != null) {
            complete()
            return
        }
        if (restoring) {
            val token = MembershipStore(this).load().optString("token")
            // A blank token asks for sign-in. A token without CLOUD_BACKUP explains the Premium
            // requirement. Otherwise the current CloudSync message is shown with an approval hint.
            label.text = when {
                token.isBlank() -> "Sign in using your phone, then return here."
                !Membership.allows(this, PremiumFeature.CLOUD_BACKUP) ->
                    "Your account is linked. Cloud restore requires Premium or a trial; you can still enter provider details or continue for Free."
                else -> CloudSync.state.message + "\nIf approval is needed, open Cloud Access & Device Approval and approve this device on launcher.example."
            }
        }
    }

    private fun complete() {
        // Written asynchronously with apply; needed reads this flag to skip onboarding afterwards.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(COMPLETE, true).apply()
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes setup from the back stack, so Back from MainActivity does not return
        // here.
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("restoring", restoring)
        super.onSaveInstanceState(outState)
    }

    companion object {
        private const val PREFS = "device_onboarding"
        private const val COMPLETE = "complete"

        /**
         * Returns false once the flag is set. Otherwise setup counts as done if credentials load
         * or a membership token is stored, and that result is persisted so later calls
         * short-circuit. An exception counts as not configured, so setup is shown. On a fresh
         * install this returns true and writes nothing.
         */
        fun needed(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE)
            if (prefs.getBoolean(COMPLETE, false)) return false
            val configured = runCatching {
                CredentialStore(context).load() != null ||
                    MembershipStore(context).load().optString("token").isNotBlank()
            }.getOrDefault(false)
            if (configured) prefs.edit().putBoolean(COMPLETE, true).apply()
            return !configured
        }
    }
}
