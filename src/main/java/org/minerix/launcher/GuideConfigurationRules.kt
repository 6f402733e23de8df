/*
 * Packs one guide setting of one profile for cloud sync and checks it on the way back. A packed
 * setting is {"profile", "file", "key", "value"}: file "live_guide" (country, category order and
 * folders), "catalogue_language" (language and its unlabelled flags) or "epg" (a GuideConfiguration
 * object per provider key). identity names the setting's cloud document; marker is the digest of
 * the packed value that tells whether it changed since the last upload.
 */
package org.minerix.launcher

import org.json.JSONObject

object GuideConfigurationRules {
    private val keys = mapOf(
        "live_guide" to Regex("country|category_(order|folders)\\.(live|sport)\\..{1,64}"),
        "catalogue_language" to Regex("selected|unlabelled\\..{0,32}"),
    )

    /** Only settings a guide screen writes travel; "epg" keys are provider keys. */
    fun supports(file: String, key: String): Boolean =
        if (file == "epg") key.matches(Regex("[A-Za-z0-9_-]{1,128}")) else keys[file]?.matches(key) == true

    fun identity(profile: String, file: String, key: String): String =
        "configuration:" + ProfileRules.digest("$profile\n$file\n$key")

    /** Throws IllegalArgumentException when the setting is not synced or its value has the wrong type. */
    fun pack(profile: String, file: String, key: String, value: Any): JSONObject =
        JSONObject().put("profile", profile).put("file", file).put("key", key).put("value", value).also { unpack(it) }

    /** The checked value: a JSONObject for "epg", a Boolean for unlabelled flags, else a String. */
    fun unpack(packed: JSONObject): Any {
        val file = packed.getString("file")
        val key = packed.getString("key")
        require(ProfileRules.validId(packed.getString("profile")) && supports(file, key))
        val value = packed.get("value")
        when {
            file == "epg" -> {
                require(value is JSONObject && value.length() <= 4)
                val mode = value.getString("mode")
                val url = value.getString("url")
                val http = value.getBoolean("http")
                require(mode in setOf("native", "custom", "provider") && value.get("fallback") is Boolean && url.length <= 4096)
                if (mode == "custom" || url.isNotEmpty()) EpgRules.url(url, http || mode != "custom")
            }
            key.startsWith("unlabelled.") -> require(value is Boolean)
            else -> require(value is String && value.length <= 200_000)
        }
        return value
    }

    fun marker(packed: JSONObject): String = ProfileRules.digest(CloudRules.canonical(packed))
}
