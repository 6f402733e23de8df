/*
 * Drives LocalBackupActivity through its dialogs with answer and checks each outcome through the
 * language setting, CredentialStore and the backup stores. After each backup the tests switch the
 * language to de and often clear the login, so finding fr and the original username afterwards
 * proves the backup was applied. LocalBackupStore and BackupTransferStore are also read directly,
 * to count saved backups and exported copies. The last test fills the store to ten and imports a
 * copy that was not sealed on this install.
 */
package org.minerix.launcher

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Local Backups (LocalBackupActivity, LocalBackupStore): create, list, restore, delete, export and import. */
class LocalBackupTest : AppTest() {
    /**
     * Used both to create and to unlock backups; a different one has to be refused.
     */
    private val password = "backup-password-1"



    private fun restored(screen: LocalBackupActivity) =
        waitUntil("the restore") { shows(screen, "Backup restored successfully. Cloud Sync is paused.") }

    @Test
    fun backupWithoutPasswordRestoresSettingsAndLogin() {
        val provider = connect()
        language("fr")
        val screen = launch(LocalBackupActivity::class.java)
        click(screen, "Create Backup on This TV")
        waitUntil("the backup") { shows(screen, "Restore it without entering a password.") }
        language("de")
        CredentialStore(app).clear()

        click(screen, "Restore or Manage Saved Backups")
        // The title counts saved backups against the limit of ten.
        assertEquals("Saved backups · 1 of 10", dialogTitle())
        answer("KiB")
        answer("Restore")
        waitUntil("the question") { dialogTitle() == "Restore this backup?" }
        // Restore is asked for twice: first among the backup's options, then as the answer to the
        // confirmation.
        answer("Restore")
        restored(screen)
        assertEquals("fr", language())
        assertEquals(provider.username, CredentialStore(app).load()?.username)
    }

    @Test
    fun backupWithPasswordNeedsItAndCanBeDeleted() {
        language("fr")
        val screen = launch(LocalBackupActivity::class.java)
        click(screen, "Password Options")
        click(screen, "Create Backup with Optional Password")
        answer("Continue", password, password)
        waitUntil("the backup") { shows(screen, "Its optional password is required when restoring.") }
        language("de")

        click(screen, "Restore or Manage Saved Backups")
        answer("KiB")
        answer("Restore")
        waitUntil("the password question") { dialogTitle() == "Unlock password-protected backup" }
        // A wrong password fails and leaves the language at de, so nothing from the backup was
        // applied.
        answer("Continue", "not-the-password")
        waitUntil("the refusal") { shows(screen, "Could not process this backup.") }
        assertEquals("de", language())
        click(screen, "Restore or Manage Saved Backups")
        answer("KiB")
        answer("Restore")
        waitUntil("the password question") { dialogTitle() == "Unlock password-protected backup" }
        answer("Continue", password)
        waitUntil("the question") { dialogTitle() == "Restore this backup?" }
        answer("Restore")
        restored(screen)
        assertEquals("fr", language())

        click(screen, "Restore or Manage Saved Backups")
        answer("KiB")
        answer("Delete")
        answer("Delete")
        waitUntil("the deletion") { shows(screen, "Backup deleted.") }
        // The store itself has to be empty, not just the screen's message.
        assertTrue(LocalBackupStore(app).files().isEmpty())
    }

    @Test
    fun portableCopiesAreExportedAndImported() {
        val provider = connect()
        language("fr")
        val screen = launch(LocalBackupActivity::class.java)
        click(screen, "Create Backup on This TV")
        waitUntil("the backup") { shows(screen, "Restore it without entering a password.") }
        fun export(option: String, vararg fields: String) {
            click(screen, "Restore or Manage Saved Backups")
            answer("KiB")
            answer("Export a Portable Copy (Optional)")
            waitUntil("the export choice") { dialogTitle() == "Portable copy" }
            answer(option)
            // Only the password-protected choice asks for fields: the password twice.
            if (fields.isNotEmpty()) answer("Continue", *fields)
            waitUntil("the export") { shows(screen, "Portable backup saved.") }
            answer("Done")
        }
        export("No password · excludes provider login")
        export("Password protected · includes provider login", password, password)
        val transfers = BackupTransferStore(app).files()
        assertEquals(2, transfers.size)
        // Neither exported copy contains the provider password in plain text, including the one
        // that carries the login.
        assertTrue(transfers.none { "alpha-pass" in it.readText() })

        // Without the provider, only the copy that carries its login restores.
        language("de")
        CredentialStore(app).clear()
        fun import(file: File, vararg fields: String) {
            click(screen, "Import Backup File (Optional)")
            answer(file.name)
            if (fields.isNotEmpty()) {
                waitUntil("the password question") { dialogTitle() == "Unlock password-protected backup" }
                answer("Continue", *fields)
            }
            waitUntil("the question") { dialogTitle() == "Restore this backup?" }
            answer("Restore")
        }
        // The copy without a password is recognised by its "MineRix portable metadata" text; the
        // other one lacks it.
        val (plain, locked) = transfers.partition { "MineRix portable metadata" in it.readText() }
        import(plain.single())
        // The copy that excludes the login is refused while no provider is connected, and the
        // login stays empty.
        waitUntil("the refusal") { shows(screen, "Connect the matching provider before restoring") }
        assertNull(CredentialStore(app).load())
        import(locked.single(), password)
        restored(screen)
        assertEquals("fr", language())
        assertEquals(provider.username, CredentialStore(app).load()?.username)
    }

    @Test
    fun tenBackupsAtMostAndNoneFromAnotherDevice() {
        val store = LocalBackupStore(app)
        // Ten saves reach the limit, so creating another from the screen must be refused.
        repeat(10) { store.save(BackupSnapshot.capture(app, false), null) }
        val screen = launch(LocalBackupActivity::class.java)
        click(screen, "Create Backup on This TV")
        waitUntil("the refusal") { shows(screen, "Ten backups are already saved on this device.") }

        // A password-less backup is sealed with this install's key: one from elsewhere cannot be opened.
        val foreign = JSONObject().put("format", "MineRix device backup").put("v", 1)
            .put("iv", CloudCrypto.b64(ByteArray(12))).put("data", CloudCrypto.b64(ByteArray(64) { it.toByte() }))
        // The file has the device backup format and version, but its iv and data were not sealed
        // with this install's key, so importing it must fail.
        val file = BackupTransferStore(app).save(foreign.toString().toByteArray())
        click(screen, "Import Backup File (Optional)")
        answer(file.name)
        waitUntil("the refusal") { shows(screen, "This backup belongs to another device or app installation.") }
    }
}
