/*
 * Reads a JSON array of provider catalog entries one object at a time, turning each valid object
 * into a SearchRecord passed to accept. For live entries it can also report the guide channel
 * through epg. The id and image keys depend on kind. Reading stops on interruption or when the
 * record cap is passed. Content after the array is rejected.
 */
package org.minerix.launcher

import android.util.JsonReader
import android.util.JsonToken

// A streaming reader for provider catalogs. The parse never materialises a
// `JsonElement` tree and retains only the fields the search keeps. Each
// accepted record is handed to `accept` inside the iteration.
object SearchStream {

    // A provider identifier is plain digits; anything else is dropped.
    private val identifier = Regex("[0-9]+")

    fun read(
        reader: JsonReader,
        kind: String,
        epg: ((streamId: String, channelId: String) -> Unit)? = null,
        accept: (SearchRecord) -> Unit
    ) {
        // Only "series" switches keys; any other kind reads stream_id and stream_icon.
        val idKey = if (kind == "series") "series_id" else "stream_id"
        val imageKey = if (kind == "series") "cover" else "stream_icon"
        var scanned = 0
        reader.beginArray()
        while (reader.hasNext()) {
            // Cancellation polled per record.
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            // Counts every array element, skipped non-objects included, so the 250001st element
            // throws.
            if (++scanned > 250000) {
                throw ProviderFailure("This catalog exceeds the search index safety limit. Contact your provider.")
            }
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                continue
            }
            var id = ""
            var name = ""
            var cover = ""
            // Used when container_extension is absent or neither a string nor a number.
            var ext = "mp4"
            var category = ""
            var epgChannelId = ""
            var hint = 0L
            var added = 0L
            var rating = 0.0
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                // Numeric columns may arrive quoted; both are accepted.
                val token = reader.peek()
                // Nulls, booleans, objects and arrays are skipped whole, so the field keeps its
                // default. nextString also returns numbers as text, so 12 becomes "12".
                if (token != JsonToken.STRING && token != JsonToken.NUMBER) {
                    reader.skipValue()
                    continue
                }
                when (key) {
                    idKey -> id = reader.nextString().take(30)
                    "name" -> name = reader.nextString().take(200)
                    imageKey -> cover = reader.nextString().take(2048)
                    "container_extension" -> ext = ContentJson.extension(reader.nextString())
                    "epg_channel_id" -> epgChannelId = reader.nextString().take(200)
                    "category_id" -> category = reader.nextString().take(100)
                    "last_modified" -> hint = reader.nextString().toLongOrNull() ?: 0L
                    "added" -> added = reader.nextString().toLongOrNull() ?: 0L
                    "rating" -> rating = reader.nextString().toDoubleOrNull()
                        ?.takeIf { it in 0.0..10.0 } ?: 0.0
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // The id is cut to 30 characters first, then must be all digits; "12a" and an empty id
            // are dropped.
            if (!identifier.matches(id) || name.isBlank()) continue
            accept(SearchRecord(id, name, cover, ext, category, hint, rating, added))
            // Guide identifiers are reported only for records that pass every filter.
            if (kind == "live" && epgChannelId.isNotBlank()) {
                epg?.invoke(id, epgChannelId)
            }
        }
        reader.endArray()
        // A second value after the array, for example, ends the read with a failure.
        if (reader.peek() != JsonToken.END_DOCUMENT) {
            throw ProviderFailure("The provider returned an unreadable search catalog.")
        }
    }
}
