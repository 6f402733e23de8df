/*
 * Passes a MirrorPresenceChoice to MirrorClientActivity through a single in-memory slot keyed by a
 * random id sent as an intent extra; open fills the slot, and take empties it once.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Intent
import android.os.SystemClock

object MirrorHomeJoin {
    private data class Pending(val id: String, val choice: MirrorPresenceChoice, val expires: Long)
    private var pending: Pending? = null

    fun open(activity: Activity, choice: MirrorPresenceChoice) {
        val id = CloudCrypto.b64(CloudCrypto.randomKey())
        // The entry is valid for 15 s of elapsedRealtime, and a later open overwrites it.
        synchronized(this) { pending = Pending(id, choice, SystemClock.elapsedRealtime() + 15_000) }
        activity.startActivity(Intent(activity, MirrorClientActivity::class.java).putExtra("presence_selection", id))
    }

    @Synchronized fun take(id: String): MirrorPresenceChoice? {
        val entry = pending ?: return null
        if (entry.id != id) return null
        // The slot is cleared even when the entry has expired, so an id works at most once.
        pending = null
        return entry.choice.takeIf { SystemClock.elapsedRealtime() < entry.expires }
    }
}
