/*
 * Parses Xtream-style JSON replies into an output format, live categories and live channels,
 * turning bad account replies into ProviderFailure messages.
 */
package org.minerix.launcher

import org.json.JSONArray
import org.json.JSONObject

object ProviderJson {
    fun authenticatedFormat(json: String): String {
        val info = JSONObject(json).optJSONObject("user_info")
            ?: throw ProviderFailure("The server did not return account information.")
        if (info.optInt("auth", 0) != 1) {
            throw ProviderFailure("Login was rejected. Check your username and password.")
        }
        // A missing status counts as Active; only a present non-Active value fails.
        val status = info.optString("status", "Active")
        if (!status.equals("Active", ignoreCase = true)) {
            throw ProviderFailure("This provider account is not active. Contact your provider.")
        }
        val allowed = info.optJSONArray("allowed_output_formats")
        val supportsHls = allowed?.let { array ->
            (0 until array.length()).any { array.optString(it) == "m3u8" }
        } == true
        // m3u8 is chosen only when it is listed in allowed_output_formats; a missing array means
        // ts.
        return if (supportsHls) "m3u8" else "ts"
    }

    fun categories(json: String): List<LiveCategory> {
        val array = JSONArray(json)
        return (0 until array.length()).mapNotNull {
            val item = array.optJSONObject(it) ?: return@mapNotNull null
            val id = item.optString("category_id")
            // optString turns a JSON null into the text "null", so that id is skipped along with
            // blank ones.
            if (id.isBlank() || id == "null") return@mapNotNull null
            LiveCategory(id, item.optString("category_name", "Other").take(200))
        }.distinctBy { it.id }
    }

    fun channels(json: String): List<LiveChannel> {
        val array = JSONArray(json)
        // The size limit is checked before any item is read.
        if (array.length() > 20_000) {
            throw ProviderFailure("This list is too large. Choose a smaller category.")
        }
        return (0 until array.length()).mapNotNull {
            val item = array.optJSONObject(it) ?: return@mapNotNull null
            val id = item.optString("stream_id")
            // Only all-digit stream ids are kept, and duplicates keep their first occurrence.
            if (!id.matches(Regex("[0-9]+"))) return@mapNotNull null
            LiveChannel(
                id = id,
                name = item.optString("name", "Channel " + id).take(200),
                categoryId = item.optString("category_id")
            )
        }.distinctBy { it.id }
    }
}
