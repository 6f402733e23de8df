/*
 * Shows a grid of viewer profiles from ProfileStore and lets the user select, create, edit,
 * archive and restore them. onCreate records the current owner, and render rebuilds the page from
 * the store. Every action checks that the owner has not changed and closes the screen if it has.
 * Selection goes through CloudSync.activateProfile, guarded by the switching flag. Edits go
 * through change, which notifies CloudSync and re-renders afterwards.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import java.util.Locale

class ProfilesActivity : Activity() {
    /**
     * True while an activation callback is pending; it blocks repeated selections and every edit
     * made through change until the callback clears it.
     */
    private var switching = false
    /**
     * Avatar fill colours, indexed by a profile's color value; the six entries line up with the
     * six names offered by the colour spinner in edit.
     */
    private val avatarColors = intArrayOf(
        0xFF1679BD.toInt(), 0xFF6950BA.toInt(), 0xFF137E82.toInt(),
        0xFFAC506B.toInt(), 0xFF9B6A25.toInt(), 0xFF3D799A.toInt()
    )
    /**
     * Owner captured at creation; if ProfileStore.owner later returns something else, the screen
     * finishes instead of acting for a different owner.
     */
    private var owner = ""

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        owner = ProfileStore.owner(this)
        render()
    }

    private fun render() {
        // This check runs on every rebuild, including the ones triggered by change.
        if (owner != ProfileStore.owner(this)) { finish(); return }
        val store = ProfileStore(this)
        val active = store.active()
        val page = AccountSettingsUi.page(this, "Who's watching?",
            "Each profile keeps its own history, Continue Watching, watched badges, My List, favourite channels and searches. Providers and membership are shared.")
        val visible = ProfileRules.visible(store.all())
        // With five visible profiles on a television, chunked(3) gives rows of three and two;
        // every card has weight 1, so a shorter last row stretches its cards to fill the width.
        val columns = if (DeviceForm.television(this)) 3 else 2
        visible.chunked(columns).forEach { rowProfiles ->
            val row = LinearLayout(this)
            rowProfiles.forEach { profile ->
                val card = CinemaUi.button(this, profile.name, profile.id == active.id) { select(profile.id) }
                // Whatever views CinemaUi.button placed inside the card are removed, so the
                // avatar-and-name cell built below is its only content.
                card.removeAllViews()
                val cell = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(8, 12, 8, 12)
                }
                // The avatar is the first character of the name, uppercased with Locale.ROOT so
                // the result does not depend on the device language.
                cell.addView(CinemaUi.label(this, profile.name.take(1).uppercase(Locale.ROOT), 30f, true).apply {
                    gravity = Gravity.CENTER
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(avatarColors[profile.color]) }
                }, LinearLayout.LayoutParams(dp(58), dp(58)))
                cell.addView(CinemaUi.label(this, profile.name + if (profile.id == active.id) " ✓" else "", 17f, true).apply {
                    gravity = Gravity.CENTER; maxLines = 2
                }, LinearLayout.LayoutParams(-1, -2))
                card.addView(cell, FrameLayout.LayoutParams(-1, -1))
                card.contentDescription = "Profile: ${profile.name}"
                row.addView(card, LinearLayout.LayoutParams(0, dp(120), 1f).apply { rightMargin = dp(8); bottomMargin = dp(8) })
            }
            page.addView(row)
        }
        // Add Profile appears only while fewer than six profiles are visible and the store holds
        // fewer than 20 in total, archived ones included.
        if (visible.size < 6 && store.all().size < 20) AccountSettingsUi.button(page, "Add Profile") { edit(null) }
        AccountSettingsUi.button(page, "Edit Profiles") {
            AlertDialog.Builder(this).setTitle("Choose a profile")
                .setItems(visible.map { it.name }.toTypedArray()) { _, which -> edit(visible[which]) }
                .setNegativeButton("Back", null).show()
        }
        // Profiles that exist in the store but are not shown are archived
        val archived = store.all().filterNot { saved -> visible.any { it.id == saved.id } }
        if (archived.isNotEmpty()) AccountSettingsUi.button(page, "Restore Archived Profile") {
            AlertDialog.Builder(this).setTitle("Your saved profiles")
                .setItems(archived.map { it.name }.toTypedArray()) { _, which ->
                    change { store.archive(archived[which].id, false) }
                }.setNegativeButton("Back", null).show()
        }
        page.addView(CinemaUi.label(this,
            "Up to six profiles can be shown at once. Archive to hide one and keep its data. Profiles are not PIN protection or separate memberships. Cloud sync requires Premium or Trial; local profiles stay available on Free.",
            14f))
        AccountSettingsUi.button(page, "Back") { finish() }
    }

    private fun select(id: String) {
        // Switching is refused while a DVR recording or a MirrorSession is in progress.
        if (LiveDvr.recordingId() != null || MirrorSession.active != null) {
            Toast.makeText(this, "Finish recording or Watch Together before switching profile.", Toast.LENGTH_LONG).show(); return
        }
        if (owner != ProfileStore.owner(this)) { finish(); return }
        // Ignores taps that arrive while an earlier activation is still pending.
        if (switching) return
        switching = true
        CloudSync.activateProfile(this, id, owner) { activated ->
            switching = false
            // The callback may arrive after the activity has gone; in that case nothing is
            // touched.
            if (isFinishing || isDestroyed) return@activateProfile
            if (activated) {
                // CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity in the
                // task rather than stacking a new one.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                )
                finish()
            } else {
                Toast.makeText(
                    this,
                    "Could not select this profile. Saved history is kept; check its saved provider and free storage.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun edit(profile: ViewerProfile?) {
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), 0) }
        // Names are capped at 24 characters, and autofill is turned off on API 26 and later, where
        // importantForAutofill exists.
        val name = EditText(this).apply { setSingleLine(); filters = arrayOf(InputFilter.LengthFilter(24)); hint = "Profile name"; setText(profile?.name ?: "")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO }
        form.addView(name)
        val colour = Spinner(this).apply {
            adapter = ArrayAdapter(this@ProfilesActivity, android.R.layout.simple_spinner_dropdown_item,
                listOf("Cosmic blue", "Nebula violet", "Aurora teal", "Rose", "Amber", "Ice blue"))
            // New profiles start on the first colour; the chosen position is saved as the
            // profile's color index.
            setSelection(profile?.color ?: 0)
        }
        form.addView(colour)
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (profile == null) "Create Profile" else "Edit ${profile.name}")
            .setView(form)
            .setPositiveButton("Save") { _, _ ->
                change {
                    val store = ProfileStore(this)
                    if (profile == null) store.create(name.text.toString(), colour.selectedItemPosition)
                    else store.edit(profile.id, name.text.toString(), colour.selectedItemPosition)
                }
            }
        // Archive is offered only for an existing profile that is neither the one with id default
        // nor the active one.
        if (profile != null && profile.id != "default" && profile.id != ProfileStore(this).active().id)
            dialog.setNeutralButton("Archive") { _, _ ->
                AlertDialog.Builder(this).setTitle("Archive ${profile.name}?")
                    .setMessage("Hides this profile. Its history and saved data are kept and can be restored.")
                    .setPositiveButton("Archive") { _, _ -> change { ProfileStore(this).archive(profile.id, true) } }
                    .setNegativeButton("Cancel", null).show()
            }
        dialog.setNegativeButton("Cancel", null).show()
    }

    private fun change(action: () -> Unit) {
        if (switching) return
        if (owner != ProfileStore.owner(this)) { finish(); return }
        if (LiveDvr.recordingId() != null || MirrorSession.active != null) {
            Toast.makeText(this, "Finish recording or Watch Together before editing profiles.", Toast.LENGTH_LONG).show()
            return
        }
        // Exceptions from action are caught; on success, cloud sync is notified and the page is
        // rebuilt from the store.
        runCatching(action).onSuccess { CloudSync.profilesChanged(this); render() }.onFailure {
            // Only messages starting with one of three known prefixes reach the user; any other
            // failure, or a null message, shows a generic text instead.
            Toast.makeText(this, it.message?.takeIf { m -> m.startsWith("Enter a profile") || m.startsWith("Archive a profile") || m.startsWith("Restore or rename") } ?: "Could not change this profile.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Delegates to TvUi.dp with this activity as context.
     */
    private fun dp(value: Int) = TvUi.dp(this, value)
}
