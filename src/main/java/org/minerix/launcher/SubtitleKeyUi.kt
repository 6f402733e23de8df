/*
 * Shows a dialog for entering the API key, keeping the value out of screenshots, autofill,
 * keyboard learning and saved view state. The Save handler is attached once the dialog is shown.
 * It replaces the default click behaviour, so a failed save keeps the dialog open with the error
 * on the field. done runs only after a successful save, and the field is cleared on every
 * dismissal.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText

object SubtitleKeyUi {
    fun edit(activity: Activity, done: () -> Unit = {}): AlertDialog {
        val input = EditText(activity).apply {
            hint = "Paste your own SubDL API key"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setSingleLine()
            imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            // Keeps the typed key out of the saved instance state.
            isSaveEnabled = false
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("SubDL API Key")
            .setMessage("Get your personal key from https://subdl.com/panel/api. Saved encrypted on this device only.")
            .setView(input)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null)
            .create()
        // FLAG_SECURE is set both here and again once the dialog is shown, so screenshots and
        // screen capture stay blocked.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        dialog.setOnShowListener {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // The keyboard stays hidden until the user opens it.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                try {
                    // The key is trimmed before saving. A SubtitleFailure from the save is shown
                    // on the field instead of closing the dialog.
                    SubdlKeyStore(activity).save(input.text.toString().trim())
                    input.text.clear()
                    dialog.dismiss()
                    done()
                } catch (error: SubtitleFailure) {
                    input.error = error.message
                }
            }
            input.nextFocusDownId = dialog.getButton(AlertDialog.BUTTON_POSITIVE).id
            // D-pad down moves focus from the field to the Save button.
            input.setOnKeyListener { _, code, event ->
                if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (event.action == KeyEvent.ACTION_DOWN) dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus()
                    true
                } else false
            }
            input.requestFocus()
        }
        // Cancel, back and outside touches all lead here, so the field is cleared on every exit.
        dialog.setOnDismissListener { input.text.clear() }
        dialog.show()
        return dialog
    }
}
