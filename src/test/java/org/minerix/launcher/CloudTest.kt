/*
 * Checks Cloud Sync and cloud backups on CloudSettingsActivity against a CloudService. A Free
 * account is sent to the account screen and also refused by the service. A Premium account syncs,
 * loses its local data and gets a profile back by turning sync off and on. Backups are made,
 * listed, deleted and restored, and the subtitle language shows which snapshot came back.
 */
package org.minerix.launcher

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Cloud & Backups (CloudSettingsActivity): the Premium gate, a sync pass and cloud backups through the stand-in. */
class CloudTest : AppTest() {
    private val email = "viewer@example.com"

    /**
     * The sync switch is stored per account under "enabled." plus the account id, and acct-viewer
     * is the id that signIn produces.
     */
    private fun syncOn() = app.getSharedPreferences("cloud_options", Context.MODE_PRIVATE).getBoolean("enabled.acct-viewer", false)



    @Test
    fun unpaidAccountCannotStartSync() {
        signIn()
        val setup = launch(SetupActivity::class.java)
        click(setup, "Cloud Access & Device Approval")
        val screen = next(setup)
        waitUntil("the cloud state") { shows(screen, "Cloud Sync is off for this account.") }
        click(screen, "Cloud Sync: Off")
        val account = next(screen)
        assertTrue(account is AccountActivity && shows(account, "Encrypted cloud backup needs Premium"))
        // Past the app's own gate, the service refuses too.
        CloudSync.configure(app, true)
        waitUntil("the service's refusal") { CloudSync.state.message == "An active Premium membership or trial is required." }
        assertFalse(syncOn())
    }

    @Test
    fun paidSyncPassKeepsProfilesInTheCloud() {
        val cloud = PaidCloud()
        signIn(cloud = cloud)
        ProfileStore(app).create("Kids", 2)
        val screen = launch(CloudSettingsActivity::class.java)
        waitUntil("the first sync") { shows(screen, "Cloud Sync is on") && shows(screen, "Cloud data is current.") }
        assertTrue(syncOn() && cloud.records(email) >= 2)

        // This device loses its local copy; turning sync off and on again brings the profile back.
        app.deleteDatabase("cloud-continuity.db")
        // The profile preferences are named by a digest of the account id, and clearing them
        // removes Kids from this device.
        app.getSharedPreferences("profiles." + ProfileRules.digest("acct-viewer"), Context.MODE_PRIVATE).edit().clear().commit()
        assertFalse(ProfileStore(app).all().any { it.name == "Kids" })
        click(screen, "Cloud Sync: On")
        waitUntil("sync off") { shows(screen, "Cloud Sync: Off") }
        click(screen, "Cloud Sync: Off")
        waitUntil("the second sync") { shows(screen, "Cloud Sync: On") && shows(screen, "Cloud data is current.") }
        assertTrue(ProfileStore(app).all().any { it.name == "Kids" && it.color == 2 })
    }

    @Test
    fun cloudBackupsAreCreatedListedRestoredAndDeleted() {
        val cloud = PaidCloud()
        signIn(cloud = cloud)
        val screen = launch(CloudSettingsActivity::class.java)
        waitUntil("the first sync") { shows(screen, "Cloud data is current.") }
        click(screen, "Backups")
        // Each backup is taken under a different language, fr and then de, so the language after a
        // restore shows which backup came back.
        language("fr")
        click(screen, "Create Cloud Backup")
        answer("Exclude credentials")
        waitUntil("the first backup") { cloud.backups(email) == 1 }
        language("de")
        click(screen, "Create Cloud Backup")
        answer("Include credentials (encrypted)")
        waitUntil("the second backup") { cloud.backups(email) == 2 }

        // The newest is listed first: delete it, then restore the other one.
        click(screen, "Restore or Delete Cloud Backup")
        assertEquals(2, dialog().listView.adapter.count)
        // KiB picks the first row that shows a size, the newest backup. The first Delete picks the
        // action and the second confirms it.
        answer("KiB")
        answer("Delete")
        answer("Delete")
        waitUntil("the deletion") { cloud.backups(email) == 1 }
        // The language is set to it, so a restore that changed nothing would leave it instead of
        // fr.
        language("it")
        click(screen, "Restore or Delete Cloud Backup")
        answer("KiB")
        answer("Restore")
        waitUntil("the opened snapshot") { dialogTitle() == "Restore encrypted snapshot?" }
        answer("Restore")
        waitUntil("the restore") { ShadowToast.getTextOfLatestToast() == "Backup restored. Cloud Sync is paused." }
        // fr means the older backup, made without credentials, was restored.
        assertEquals("fr", language())
        assertFalse(syncOn())
    }
}
