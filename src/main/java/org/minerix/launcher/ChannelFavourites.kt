/*
 * Keeps up to 200 favourite channels for each provider hash, stored as a JSON array in a
 * SharedPreferences file for each profile. toggle reads the list, adds or removes a channel by its
 * first variant's id, saves the result through replace, and only then notifies CloudSync. json and
 * parse convert between channels and the stored form.
 */
package org.minerix.launcher

import android.content.Context

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Favourite live channels, stored as JSON per profile and provider.
internal object ChannelFavourites {
    /**
     * If any stored element fails to parse, the whole list comes back empty. Only the first 200
     * entries are read.
     */
    fun list(context: Context, providerHash: String, profile: String = ProfileStore.activeId(context)): List<LogicalChannel> = runCatching {
        val values = JSONArray(context.getSharedPreferences(ProfileRules.file("channel-favourites", profile),
            Context.MODE_PRIVATE).getString(providerHash, "[]"))
        (0 until minOf(200, values.length())).map { parse(values.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    fun toggle(
        context: Context,
        provider: Provider,
        channel: LogicalChannel,
    ): Boolean {
        val profile = ProfileStore.activeId(context)
        val providerHash = SeriesHistory.identity(provider)
        val current = list(context, providerHash, profile)
        // Channels match by their first variant's id alone. A channel with no variants throws
        // here.
        val identity = channel.variants.first().id
        val adding = current.none { it.variants.first().id == identity }
        // The limit applies only when adding, so removing always works on a full list.
        if (adding && current.size >= 200) error("Up to 200 favourite channels are supported.")
        replace(context, providerHash,
            if (adding) current + channel else current.filterNot { it.variants.first().id == identity }, profile)
        // Runs only after replace succeeds, because any failure in replace throws before this
        // call.
        CloudSync.favourite(context, providerHash, channel, adding, profile)
        return adding
    }

    fun replace(
        context: Context,
        providerHash: String,
        channels: List<LogicalChannel>,
        profile: String = ProfileStore.activeId(context),
    ) {
        if (channels.size > 200) error("Check failed.")
        // commit() so the stored favourites reflect exactly the accepted state.
        val saved = context.getSharedPreferences(ProfileRules.file("channel-favourites", profile),
            Context.MODE_PRIVATE).edit()
            .putString(providerHash, JSONArray(channels.map(::json)).toString())
            .commit()
        // A failed commit throws, so callers never go on as if the list were saved.
        if (!saved) error("Check failed.")
    }

    fun json(channel: LogicalChannel): JSONObject {
        // The variants are cut to 32 to fit parse's 1..32 check. The top-level "id" is written,
        // but parse does not read it.
        return JSONObject().put("id", channel.variants.first().id).put("name", channel.name)
            .put("country", channel.country)
            .put("variants", JSONArray(channel.variants.take(32).map {
                JSONObject().put("id", it.id).put("label", it.label)
                    .put("category", it.categoryId).put("provider", it.providerKey)
            }))
    }

    @Throws(JSONException::class)
    fun parse(value: JSONObject): LogicalChannel {
        // require throws IllegalArgumentException rather than JSONException, and list's
        // runCatching catches both.
        val rows = value.getJSONArray("variants"); require(rows.length() in 1..32)
        return LogicalChannel(value.getString("name").take(300), (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index); val id = row.getString("id")
            require(id.matches(Regex("[0-9]+")))
            // The label and category are cut to 100 characters. The provider is kept only if it is
            // 64 lowercase hex characters, and the country only if it is a key of
            // LiveGuideRules.countries; otherwise each becomes empty.
            ChannelVariant(id, row.optString("label").take(100),
                row.optString("category").take(100),
                row.optString("provider").takeIf { it.matches(Regex("[a-f0-9]{64}")) }.orEmpty())
        }, value.optString("country").takeIf(LiveGuideRules.countries::containsKey).orEmpty())
    }
}
