/*
 * Remembers Watch Together pairings of this device in one private JSON document: on a TV, "phone"
 * is the remember secret of the phone it approved; on a phone, "tv" holds the paired TV's pin and
 * secret. save merges the given keys into what is stored, so a device that both hosts and joins
 * keeps both; clear forgets every pairing.
 */
package org.minerix.launcher

import android.content.Context
import org.json.JSONObject

class MirrorTrust(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("mirror_trust", Context.MODE_PRIVATE)

    // Unreadable data counts as no pairing.
    fun load(): JSONObject = synchronized(lock) {
        runCatching { JSONObject(prefs.getString("data", null) ?: "{}") }.getOrDefault(JSONObject())
    }

    fun save(value: JSONObject) = synchronized(lock) {
        val next = load()
        value.keys().forEach { next.put(it, value.get(it)) }
        check(prefs.edit().putString("data", next.toString()).commit())
    }

    fun clear() = synchronized(lock) { check(prefs.edit().clear().commit()) }

    private companion object { val lock = Any() }
}
