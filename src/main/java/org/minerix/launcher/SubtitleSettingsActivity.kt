/*
 * Shows a scrollable settings screen for online subtitles, built entirely in code by render().
 * Editing the key, picking a language or removing the key each calls render() again, which
 * rebuilds the whole view so labels show current values. Key state and the subtitle cache come
 * from SubdlKeyStore, while the preferred language lives in the private "subtitle_options"
 * preferences.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

class SubtitleSettingsActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        render()
    }

    private fun render() {
        val store = SubdlKeyStore(this)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(36, 24, 36, 24)
            setBackgroundColor(0xFF07152B.toInt())
        }
        // Replacing the content view on each render drops the old tree, so repeated calls don't
        // stack duplicate buttons.
        setContentView(ScrollView(this).apply { addView(content) })
        content.addView(BrandView(this), LinearLayout.LayoutParams(200, 64))
        content.addView(TvUi.label(this, "Settings  /  Subtitles", 28f))
        content.addView(TvUi.label(this, "Embedded captions stay first. Online subtitles are searched only when you choose Find Subtitles Online.", 18f))
        // A load that throws counts as no key, so the label reads Not configured instead of
        // crashing the screen.
        val hasKey = runCatching { store.load().isNotEmpty() }.getOrDefault(false)
        val key = TvUi.button(this, "SubDL API Key: ${if (hasKey) "Configured" else "Not configured"}") {
            SubtitleKeyUi.edit(this) { render() }
        }
        content.addView(key)
        val preferences = getSharedPreferences("subtitle_options", Context.MODE_PRIVATE)
        // Shows "en" when no language has been saved yet.
        content.addView(TvUi.button(this, "Preferred language: ${preferences.getString("language", "en")}") {
            val languages = arrayOf("en", "fr", "es", "de", "it", "pt", "nl", "pl", "ar")
            AlertDialog.Builder(this)
                .setTitle("Subtitle language")
                .setItems(languages) { _, index ->
                    preferences.edit().putString("language", languages[index]).apply()
                    // Re-rendering is what refreshes the button label with the chosen code.
                    render()
                }
                .setNegativeButton("Cancel", null)
                .show()
        })
        content.addView(TvUi.button(this, "Clear Downloaded Subtitles (20 MB maximum)") {
            try {
                // The cache is reached through the loaded key, so a failing load lands in the
                // catch and shows the long error toast.
                store.cache(store.load()).clear()
                Toast.makeText(this, "Downloaded subtitles cleared", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
                Toast.makeText(this, "Could not clear downloaded subtitles", Toast.LENGTH_LONG).show()
            }
        })
        content.addView(TvUi.button(this, "Remove SubDL API Key") {
            AlertDialog.Builder(this)
                .setTitle("Remove key and downloaded subtitles?")
                .setPositiveButton("Remove") { _, _ ->
                    runCatching { store.clear() }
                    render()
                }
                .setNegativeButton("Cancel", null)
                .show()
        })
        content.addView(TvUi.button(this, "Back") { finish() })
        // Runs on every render, so focus returns to the key button after each change.
        key.requestFocus()
    }
}
