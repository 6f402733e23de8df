/*
 * Turns a list of four featured catalog slots into JSON and back, checking the data strictly on
 * the way in. encode writes each slot as an object with an "item" row and an "options" array of
 * rows. It then runs decode on that result, so encode fails on anything decode would reject. The
 * other two helpers work on decoded lists: permitted checks provider keys, and display builds a
 * blanked list for showing.
 */
package org.minerix.launcher

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object FeaturedSnapshotCodec {
    /**
     * A provider key must be exactly 64 lowercase hex characters, and an id must be 1 to 30
     * digits.
     */
    private val provider = Regex("[a-f0-9]{64}")
    private val id = Regex("[0-9]{1,30}")

    /**
     * Each row is a 7-element array by position, and decodeRow reads the same indexes, so the two
     * orders must stay in step.
     */
    private fun encodeRow(value: CombinedFeatureChoice) = JSONArray().apply {
        put(value.providerKey)
        put(value.item.id)
        put(value.item.name)
        put(value.item.kind)
        put(value.item.image)
        put(value.item.extension)
        put(value.item.added)
    }

    fun encode(choices: List<CombinedFeatureChoice?>): JSONArray {
        // Rows store no nested options, so an alternative that has options of its own could not
        // round-trip.
        require(choices.filterNotNull().all { choice ->
            choice.options.all { alternative -> alternative.options.isEmpty() }
        })
        val encoded = JSONArray(choices.map { choice ->
            if (choice == null) JSONObject.NULL
            else JSONObject()
                .put("item", encodeRow(choice))
                .put("options", JSONArray(choice.options.map { alternative -> encodeRow(alternative) }))
        })
        // Round-trip through the decoder so only valid snapshots are produced.
        decode(encoded)
        return encoded
    }

    fun decode(data: JSONArray): List<CombinedFeatureChoice?> {
        // Slots 0 and 1 must hold movies and slots 2 and 3 series; a JSON null slot decodes to
        // null.
        require(data.length() == 4)
        var total = 0
        return (0..3).map { rawIndex ->
            if (data.isNull(rawIndex)) {
                null
            } else {
                val value = data.getJSONObject(rawIndex)
                val expected = if (rawIndex < 2) "movie" else "series"
                fun decodeRow(row: JSONArray, kind: String): CombinedFeatureChoice {
                    require(row.length() == 7)
                    fun text(n: Int, max: Int): String {
                        val it = row.get(n) as? String ?: error("Invalid featured string")
                        require(it.length <= max)
                        return it
                    }
                    val provider = text(0, 64)
                    val id = text(1, 30)
                    val name = text(2, 200)
                    val itemKind = text(3, 10)
                    val image = text(4, 8192)
                    val extension = text(5, 30)
                    require(provider.matches(this@FeaturedSnapshotCodec.provider) && id.matches(this@FeaturedSnapshotCodec.id)
                        && name.isNotBlank() && itemKind == kind)
                    // A blank image is allowed; any other value must be an http or https URI with
                    // a host and no user info.
                    if (image.isNotBlank()) {
                        val parsed = URI(image)
                        require(parsed.scheme in listOf("https", "http") && parsed.host != null && parsed.rawUserInfo == null)
                    }
                    // Source is never stored, so decoded choices come back with an empty source.
                    return CombinedFeatureChoice(
                        providerKey = provider,
                        source = "",
                        item = CatalogItem(id, name, itemKind, image, extension, row.getLong(6)),
                    )
                }
                val selected = value.getJSONArray("item").let { decodeRow(it, expected) }
                val alternatives = value.getJSONArray("options")
                require(alternatives.length() <= 32)
                // The count runs across all slots, so two slots of 32 options pass but one more
                // option fails.
                total += alternatives.length()
                require(total <= 64)
                val options = (0 until alternatives.length()).map { decodeRow(alternatives.getJSONArray(it), expected) }
                require(options.map { FeaturedCohorts.reference(it) }.distinct().size == options.size)
                // If a slot has options, one of them must share the selected item's reference.
                require(options.isEmpty() || options.any { FeaturedCohorts.reference(it) == FeaturedCohorts.reference(selected) })
                selected.copy(options = options)
            }
        }
    }

    /**
     * Empty keys always give false, and so does any list whose size is not 4.
     */
    fun permitted(choices: List<CombinedFeatureChoice?>, keys: Collection<String>): Boolean =
        choices.size == 4 && keys.isNotEmpty() && choices.filterNotNull().all { choice ->
            choice.providerKey in keys && choice.options.all { alternative -> alternative.providerKey in keys }
        }

    fun display(choices: List<CombinedFeatureChoice?>) = choices.map { choice ->
        choice?.copy(source = "Saved library", item = choice.item.copy(image = ""), options = emptyList())
    }
}
