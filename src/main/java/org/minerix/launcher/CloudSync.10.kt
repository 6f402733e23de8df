/*
 * Runs cloud backup creation, deletion and decryption one at a time on a background thread, and
 * reports each outcome by publishing a copy of a shared view state. Each create or decrypt gets
 * the account owner from CloudNetwork and loads that owner's secrets. It then builds associated
 * data from the owner, the key id and the backup id, and rebuilds the same data when opening.
 * Errors are caught rather than thrown and become user-facing messages. decryptBackup returns its
 * result on the main thread.
 */
package org.minerix.launcher

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

object CloudSync {
    data class ViewState(
        val enabled: Boolean = false,
        val message: String = "Cloud Sync is off.",
        val fingerprint: String = "",
        val lastSync: Long = 0,
        val queued: Int = 0,
        val backups: Boolean = false,
        val unlocked: Boolean = false,
        val conflicts: Int = 0,
        val accessMode: String = "private"
    )

    /**
     * A single thread runs operations in the order they were submitted, so a delete queued after a
     * create runs after it.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    @Volatile
    private var applying = false
    @Volatile
    private var state = ViewState()

    fun createBackup(context: Context, includeCredentials: Boolean) {
        worker.execute {
            runCatching {
                val net = CloudNetwork(context); val owner = net.accountId
                val secrets = secrets(context, owner)
                // Stops before any snapshot is captured when this account's secrets have no master
                // entry.
                check(secrets.has("master"))
                val id = UUID.randomUUID().toString()
                val snapshot = BackupSnapshot.capture(context, includeCredentials)
                BackupSnapshot.validate(snapshot)
                val cipher = CloudCrypto.seal(
                    key(secrets),
                    snapshot,
                    CloudCrypto.aad(owner, secrets.getString("keyId"), "backup:$id")
                )
                // Runs after sealing, so the size check applies to the encrypted payload rather
                // than the raw snapshot.
                checkBackupSize(cipher)
                net.request(
                    "backups/$id",
                    JSONObject()
                        .put("cipher", cipher)
                        .put("includesCredentials", includeCredentials),
                    "PUT"
                )
                publish(state.copy(message = "Encrypted cloud backup created."))
            }.onFailure {
                publish(
                    state.copy(
                        message = if (it is CloudFailure) it.message.orEmpty() else
                            "Backup could not be created. Local data is unchanged."
                    )
                )
            }
        }
    }

    fun deleteBackup(context: Context, id: String) = worker.execute {
        runCatching {
            // Ids must be 8 to 80 letters, digits, underscores or hyphens, which keeps slashes and
            // dots out of the request path; for example "ab/../x" is rejected.
            require(Regex("[A-Za-z0-9_-]{8,80}").matches(id))
            CloudNetwork(context).request("backups/$id", method = "DELETE")
            publish(state.copy(message = "Cloud backup deleted."))
        }.onFailure { publish(state.copy(message = "Could not delete the cloud backup.")) }
    }

    fun decryptBackup(
        context: Context,
        id: String,
        callback: (JSONObject?) -> Unit
    ) = worker.execute {
        val result = runCatching {
            require(Regex("[A-Za-z0-9_-]{8,80}").matches(id))
            val network = CloudNetwork(context); val owner = network.accountId
            val secrets = secrets(context, owner); val key = key(secrets)
            val cipher = network.request("backups/$id")
            CloudCrypto.open(
                key,
                cipher,
                CloudCrypto.aad(owner, secrets.getString("keyId"), "backup:$id")
            ).also { BackupSnapshot.validate(it) }
        }
        // On failure the message is published first and the callback then gets null; on success it
        // gets the validated snapshot.
        main.post {
            if (result.isFailure) publish(
                state.copy(message = "Could not authenticate or decrypt this snapshot. Local data is unchanged.")
            )
            callback(result.getOrNull())
        }
    }

    private data class ProviderReadScope(
        val owner: String,
        val revision: Long,
        val session: String,
        val preferences: List<Map<String, *>>,
        val applying: Boolean
    )

}
