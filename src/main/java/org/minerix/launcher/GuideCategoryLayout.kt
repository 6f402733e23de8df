/*
 * Keeps a folder layout for guide categories: a list of folder entries and a map from category key
 * to parent folder key. visible picks the entries shown at one folder level, assign moves
 * categories into or out of a folder, and json and read turn the layout into a string and back.
 */
package org.minerix.launcher

import org.json.JSONArray
import org.json.JSONObject

class GuideCategoryLayout(val folders: MutableList<GuideCategory>, val parents: MutableMap<String, String>) {
    fun visible(groups: List<GuideCategory>, parent: String): List<GuideCategory> {
        val ids = folders.map { it.key }.toSet()
        // An unknown parent key falls back to the top level, "".
        val actual = if (parent in ids) parent else ""
        // A category whose parent is missing or no longer a folder counts as top-level, so a stale
        // entry "a" to "@folder:x" with no such folder shows "a" at the top.
        val children = groups.filter { (parents[it.key].orEmpty().takeIf(ids::contains).orEmpty()) == actual }
        return if (actual.isEmpty()) children + folders else children
    }
    fun assign(categories: Collection<String>, parent: String): Boolean {
        // An empty parent moves categories to the top level by removing their entries; an unknown
        // folder returns false and changes nothing.
        if (parent.isNotEmpty() && folders.none { it.key == parent }) return false
        val ids = folders.map { it.key }.toSet()
        // Folder keys are skipped, so folders never nest.
        categories.distinct().filter { it.isNotEmpty() && it !in ids }.forEach { if (parent.isEmpty()) parents.remove(it) else parents[it] = parent }
        return true
    }
    fun json(): String = JSONObject().put("folders", JSONArray().also { a -> folders.forEach { a.put(JSONObject().put("key", it.key).put("name", it.name)) } }).put("parents", JSONObject(parents.toMap())).toString()
    companion object {
        // Parses a stored layout, capping folder and parent counts; any failure yields an empty layout.
        fun read(value: String): GuideCategoryLayout = try {
            val root = JSONObject(value)
            val array = root.optJSONArray("folders") ?: JSONArray()
            // Only the first 20 array slots are looked at, and entries that are not objects are
            // dropped.
            val folders = (0 until minOf(array.length(), 20)).mapNotNull { array.optJSONObject(it) }.mapNotNull {
                val key = it.optString("key"); val name = it.optString("name").take(40).trim()
                // The name is cut to 40 characters before trimming, so a whitespace-only name is
                // rejected.
                if (!key.startsWith("@folder:") || key.length > 60 || name.isEmpty()) null else GuideCategory(key, name, emptyList(), true)
            }.distinctBy { it.key }.toMutableList()
            val object_ = root.optJSONObject("parents") ?: JSONObject()
            val ids = folders.map { it.key }.toSet()
            // Reads at most 400 keys and keeps a pair only when the value names a loaded folder
            // and the key is not itself a folder.
            val parents = object_.keys().asSequence().take(400).mapNotNull { key -> object_.optString(key).takeIf(ids::contains)?.takeIf { key !in ids }?.let { key to it } }.toMap().toMutableMap()
            GuideCategoryLayout(folders, parents)
        } catch (_: Throwable) { GuideCategoryLayout(mutableListOf(), mutableMapOf()) }
    }
}
