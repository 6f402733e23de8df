package org.minerix.launcher

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Per-account profile roster kept in SharedPreferences, with the ids changed since the last sync. */
class ProfileStore(context: Context, account: String = owner(context)) {
    /**
     * Each account gets its own preferences file, named from a digest of the account id; an empty
     * id is replaced by "local" before hashing, so every signed-out user shares one file.
     */
    private val prefs = context.applicationContext.getSharedPreferences(
        "profiles." + ProfileRules.digest(account.ifEmpty { "local" }), Context.MODE_PRIVATE,
    )

    // At most 20 saved profiles, of which at most 6 may be visible (not archived).
    fun all(): List<ViewerProfile> = synchronized(lock) {
        // Any failure here yields an empty roster: a missing key, a stored string of 16000 or more
        // characters, or malformed JSON. At most the first 20 entries are read, and a single row
        // that fails to parse is skipped rather than failing the whole list.
        val saved = runCatching {
            val rows = prefs.getString("roster", "[]").orEmpty()
            require(rows.length < 16000)
            JSONArray(rows).let { a ->
                (0 until minOf(a.length(), 20)).mapNotNull { i ->
                    runCatching { ProfileRules.parse(a.getJSONObject(i)) }.getOrNull()
                }
            }
        }.getOrDefault(emptyList())
        (listOf(saved.firstOrNull { it.id == "default" } ?: ViewerProfile("default", "Main")) +
            saved.filterNot { it.id == "default" }).distinctBy { it.id }.take(20)
    }

    /**
     * Falls back to "default" when the stored selection is missing, archived or no longer in the
     * roster.
     */
    fun active(): ViewerProfile = synchronized(lock) {
        val value = ProfileRules.visible(all())
        value.firstOrNull { it.id == prefs.getString("selected", "default") } ?: value.first { it.id == "default" }
    }

    /**
     * Only a visible profile can be selected; check throws if the commit to disk fails.
     */
    fun select(id: String) = synchronized(lock) {
        require(ProfileRules.visible(all()).any { it.id == id })
        check(prefs.edit().putString("selected", id).commit())
    }

    /**
     * Limits of 20 saved and 6 visible profiles. Round-tripping through json and parse applies the
     * same validation as stored rows, and the new id is marked dirty.
     */
    fun create(name: String, color: Int): ViewerProfile = synchronized(lock) {
        val old = all(); require(old.size < 20) { "Restore or rename an existing saved profile." }
        require(ProfileRules.visible(old).size < 6) { "Archive a profile before adding another." }
        val profile = ProfileRules.parse(ProfileRules.json(
            ViewerProfile(UUID.randomUUID().toString(), ProfileRules.name(name), color),
        ))
        write(old + profile, setOf(profile.id)); profile
    }

    fun edit(id: String, name: String, color: Int) = synchronized(lock) {
        val old = all(); require(old.any { it.id == id })
        val row = ProfileRules.parse(ProfileRules.json(old.first { it.id == id }.copy(
            name = ProfileRules.name(name), color = color,
        )))
        write(old.map { if (it.id == id) row else it }, setOf(id))
    }

    /**
     * Unarchiving is refused while 6 profiles are already visible. Archiving the selected profile
     * moves the selection to "default"; the nested select call takes the same lock, which works
     * because JVM monitors are reentrant.
     */
    fun archive(id: String, value: Boolean) = synchronized(lock) {
        require(id != "default"); val old = all(); require(old.any { it.id == id })
        require(value || ProfileRules.visible(old).size < 6)
        write(old.map { if (it.id == id) it.copy(archived = value) else it }, setOf(id))
        if (value && prefs.getString("selected", "") == id) select("default")
    }

    fun dirty(): Set<String> = synchronized(lock) { prefs.getStringSet("dirty", emptySet()).orEmpty().toSet() }
    /**
     * Removes the given ids from the dirty set once they have been handed off.
     */
    fun queued(ids: Set<String>) = synchronized(lock) { check(prefs.edit().putStringSet("dirty", dirty() - ids).commit()) }

    fun checkpoint(): JSONObject = synchronized(lock) { JSONObject()
        .put("roster", JSONArray(all().map(ProfileRules::json)))
        .put("selected", active().id).put("dirty", JSONArray(dirty().toList())) }

    /**
     * Writes the snapshot back without re-validating it; all() parses the roster again on the next
     * read.
     */
    fun rollback(value: JSONObject) = synchronized(lock) {
        val dirty = value.getJSONArray("dirty")
        check(prefs.edit().putString("roster", value.getJSONArray("roster").toString())
            .putString("selected", value.getString("selected"))
            .putStringSet("dirty", (0 until dirty.length()).map(dirty::getString).toSet()).commit())
    }

    /**
     * A new profile must fit the 20 saved and 6 visible limits and is stored unarchived. An
     * archived match is unarchived through archive, which applies the visible limit. Either way
     * the profile ends up selected.
     */
    fun prepareRestore(profile: ViewerProfile) = synchronized(lock) {
        val row = ProfileRules.parse(ProfileRules.json(profile)); val old = all()
        val existing = old.firstOrNull { it.id == row.id }
        if (existing == null) {
            require(old.size < 20 && ProfileRules.visible(old).size < 6) {
                "Restore failed: archive a profile first."
            }
            write(old + row.copy(archived = false), setOf(row.id))
        } else if (existing.archived) archive(existing.id, false)
        select(row.id)
    }

    fun incoming(rows: List<ViewerProfile>): Boolean = synchronized(lock) {
        val old = all(); val dirty = dirty()
        // Precedence: locally dirty rows, then incoming rows, then remaining old rows. For
        // example, old [default, a(dirty), b] and incoming [a', c] give [a, c, default, b], which
        // is then reordered to [default, a, c, b].
        val merged = (old.filter { it.id in dirty } + rows.filterNot { it.id in dirty } + old)
            .distinctBy { it.id }.let { ((it.filter { p -> p.id == "default" }) +
                it.filterNot { p -> p.id == "default" }).take(20) }
        if (merged == old) return false
        // An empty change set leaves the existing dirty ids untouched.
        write(merged, emptySet()); if (ProfileRules.visible(merged).none { it.id == prefs.getString("selected", "default") }) {
            select("default")
        }
        true
    }

    /**
     * Only ever adds to the dirty set; queued is the sole remover.
     */
    private fun write(rows: List<ViewerProfile>, changed: Set<String>) = check(prefs.edit()
        .putString("roster", JSONArray(rows.map(ProfileRules::json)).toString())
        .putStringSet("dirty", dirty() + changed).commit())

    companion object {
        // Shared by every instance in the process, so stores for different accounts also
        // serialize.
        private val lock = Any()
        // Any failure yields "", which the constructor maps to the "local" file.
        fun owner(context: Context) = runCatching { MembershipStore(context).accountId() }.getOrDefault("")
        fun activeId(context: Context) = ProfileStore(context).active().id
        fun preferences(context: Context, base: String) = ProfileRules.file(base, activeId(context))
    }
}
