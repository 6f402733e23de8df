/*
 * Turns a guide category into a JSON string stamped with scope and time, and parses it back only
 * when every check passes. decode maps any parse error or failed require to null, so a stale,
 * foreign or malformed value reads as missing.
 */
package org.minerix.launcher

import org.json.JSONArray
import org.json.JSONObject

internal object GuideStartRules {
    /**
     * 86,400,000 ms is 24 hours.
     */
    private const val MAX_AGE = 86_400_000L
    private const val MAX_MEMBERS = 500
    /**
     * Compared with the string's character count.
     */
    private const val MAX_VALUE_BYTES = 32 * 1024

    fun encode(category: GuideCategory, scope: String, now: Long): String? {
        if (category.folder || category.key.isEmpty() ||
            category.members.isEmpty() || category.members.size > MAX_MEMBERS
        ) return null
        return JSONObject()
            .put("scope", scope).put("time", now).put("key", category.key)
            .put("members", JSONArray(category.members))
            .toString().takeIf { it.length <= MAX_VALUE_BYTES }
    }

    fun decode(raw: String, scope: String, now: Long): GuideCategory? = runCatching {
        require(raw.length <= MAX_VALUE_BYTES)
        val value = JSONObject(raw)
        // The age must be between 0 and MAX_AGE inclusive, so a time stamped later than now is
        // rejected too.
        require(value.getString("scope") == scope &&
            now - value.getLong("time") in 0..MAX_AGE)
        val key = value.getString("key")
        val members = value.getJSONArray("members")
        require(key.isNotEmpty() && members.length() in 1..MAX_MEMBERS)
        // Each member must be 1 to 2048 characters or the whole value fails. Duplicates are
        // dropped after that check, keeping the first occurrence.
        GuideCategory(key, "", buildList(members.length()) {
            for (index in 0 until members.length()) {
                val url = members.getString(index)
                require(url.isNotEmpty() && url.length <= 2048)
                add(url)
            }
        }.distinct())
    }.getOrNull()
}
