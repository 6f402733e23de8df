/*
 * Builds grouping keys so that catalogue entries likely to be the same title share one key. Each
 * entry is reduced to a Hint (a SHA-256 of kind plus normalized title, and a trailing year), and
 * entries with the same hash form a family. Each family is checked for conflicting IMDb/TMDb ids
 * and years before a verified, catalogue or reference key is chosen. Hashing uses a per-thread
 * digest, so concurrent calls do not share state.
 */
package org.minerix.launcher

import java.net.URI
import java.security.MessageDigest

/**
 * Conservative identity keys for IPTV catalogue entries without external IDs.
 *
 * Entries sharing a normalized title are grouped only when their IMDb and TMDb
 * identifiers do not conflict and at most one distinct year is known for them.
 */
object CatalogueIdentity {

    data class Entry(
        val reference: String,
        val kind: String,
        val title: String,
        val image: String,
        /** Runtime facts; used here only for grouping. */
        val facts: ContentIdentity? = null
    )

    /**
     * @property base hash of the kind and normalized title; empty means the title is not eligible
     * @property year trailing year parsed from the title, 0 when there is none
     */
    data class Hint(
        val base: String = "",
        val year: Int = 0
    )

    /**
     * Example: movies "Dune (2021)" and "Dune" without facts give years [2021], so both get
     * "catalogue:<hash>:2021". If "Dune 1984" is added, the dated entries each keep their own year
     * key, and the undated one falls back to its fingerprint or its reference.
     */
    fun keys(entries: List<Entry>): Map<String, String> {
        val hints = entries.associate { entry ->
            entry.reference to hint(entry.kind, entry.title, entry.image)
        }
        /**
         * Entries with an empty base are left out, so ineligible titles never merge with each
         * other.
         */
        val families = entries.filter { hints.getValue(it.reference).base.isNotEmpty() }
            .groupBy { hints.getValue(it.reference).base }
        return entries.associate { entry ->
            val hint = hints.getValue(entry.reference)
            val family = families[hint.base].orEmpty()
            // Families with more than one distinct known year are not merged as a whole.
            val years = family.map { yearFor(it, hints) }.filter { it > 0 }.distinct()
            // More than one distinct non-blank IMDb or TMDb id in a family blocks both merge
            // branches. Each entry then falls back to its own fingerprint or its reference.
            val conflictingIdentity = family.mapNotNull { it.facts?.imdb?.takeIf(String::isNotBlank) }
                .distinct().size > 1 ||
                family.mapNotNull { it.facts?.tmdb?.takeIf(String::isNotBlank) }
                    .distinct().size > 1
            // A verified key is used only when exactly one distinct non-blank fingerprint exists
            // across the family. With none or several, the catalogue key is used.
            val crossTypeFingerprints = family.mapNotNull {
                it.facts?.fingerprint()?.takeIf(String::isNotBlank)
            }.distinct()
            val key = if (
                hint.base.isNotEmpty() &&
                !conflictingIdentity &&
                years.size <= 1
            ) {
                if (crossTypeFingerprints.size == 1) {
                    // One fingerprint for the whole family; the title hash stays
                    // in the key as well.
                    "verified:${crossTypeFingerprints.single()}:${hint.base}"
                } else {
                    "catalogue:${hint.base}:${years.singleOrNull() ?: 0}"
                }
            } else if (
                hint.base.isNotEmpty() && !conflictingIdentity && yearFor(entry, hints) > 0
            ) {
                "catalogue:${hint.base}:${yearFor(entry, hints)}"
            } else {
                // An entry is reached here when its title is ineligible, its family conflicts, or
                // it has no year in a family with several years.
                val fingerprint = entry.facts?.fingerprint()
                if (!fingerprint.isNullOrEmpty()) {
                    // The title hash is kept next to the entry's own fingerprint.
                    "verified:$fingerprint:${hint.base}"
                } else {
                    entry.reference
                }
            }
            entry.reference to key
        }
    }

    /**
     * A positive year from the facts overrides the year parsed from the title.
     */
    private fun yearFor(entry: Entry, hints: Map<String, Hint>): Int =
        entry.facts?.year?.takeIf { it > 0 } ?: hints.getValue(entry.reference).year

    /**
     * Live names always yield a hash. A movie or series title shorter than two characters after
     * normalization, or any other kind, yields an empty Hint.
     */
    fun hint(kind: String, name: String, image: String): Hint = when (kind) {
        "live" -> Hint(hash("live|" + LiveIdentity.key(name, image)), 0)
        "movie", "series" -> {
            val (base, year) = title(name)
            if (base.length < 2) Hint() else Hint(hash("$kind|$base"), year)
        }
        else -> Hint()
    }

    /**
     * A trailing year is split off only when it is delimited from the title and
     * at least two characters of title remain before it, e.g. "Show - 2024" or
     * "Movie [2022]".
     */
    fun title(name: String): Pair<String, Int> {
        // The name is cut to 200 characters before normalization. Quality tags are replaced with a
        // space rather than removed, so the words around them stay separate.
        val normalized = quality.replace(SearchRules.normalize(CatalogueLanguage.identityTitle(name.take(200))), " ").trim()
        val match = trailingYear.find(normalized)
            ?.takeIf { normalized.substring(0, it.range.first).trim().length >= 2 }
        val year = match?.groupValues?.get(1)?.toInt() ?: 0
        // Apostrophes are dropped without a space, so "Ocean's" becomes "Oceans". Other
        // punctuation becomes a single space.
        val base = normalized.take(match?.range?.first ?: normalized.length)
            .replace("'", "")
            .replace("’", "")
            .replace(punctuation, " ")
            .trim()
            .replace(spaces, " ")
        return base to year
    }

    /**
     * Artwork location used for comparison. TMDb images compare by file name;
     * other hosts by lower-cased host, raw path and query. Non-HTTP(S) URIs,
     * URIs with user info and placeholder file names yield an empty string.
     */
    fun artwork(image: String): String {
        val uri = runCatching { URI(image.trim()).normalize() }.getOrNull() ?: return ""
        if (uri.scheme != "http" && uri.scheme != "https") return ""
        val host = uri.host.orEmpty()
        if (host.isBlank() || uri.rawUserInfo != null) return ""
        val filename = uri.path.orEmpty().substringAfterLast('/')
        if (filename.isBlank() || placeholder.matches(filename.lowercase())) return ""
        return if (host.equals("tmdb.org", true) || host.lowercase().endsWith(".tmdb.org")) {
            "tmdb:$filename"
        } else {
            host.lowercase() + uri.rawPath.orEmpty() + uri.rawQuery?.let { "?$it" }.orEmpty()
        }
    }

    /** Lower-case hexadecimal SHA-256 of the UTF-8 text. */
    private fun hash(text: String): String {
        // Each byte is written as two hex digits, high nibble first, giving 64 characters.
        val data = digest.get()!!.digest(text.toByteArray(Charsets.UTF_8))
        val chars = "0123456789abcdef"
        return StringBuilder(64).apply {
            for (b in data) {
                val v = b.toInt() and 0xff
                append(chars[v ushr 4])
                append(chars[v and 0xf])
            }
        }.toString()
    }

    private val quality = Regex("\\b(?:4k|uhd|fhd|hd|sd|hevc|h[ .]?26[45]|2160p|1080p|720p|50fps|60fps)\\b")
    /**
     * Accepts years 1800–2199 at the end of the title, after a dash, an opening bracket or
     * whitespace, with an optional closing bracket.
     */
    private val trailingYear = Regex("(?:\\s*[-–—]\\s*|\\s*[\\[(]\\s*|\\s+)((?:18|19|20|21)\\d{2})\\s*[\\])]?$", RegexOption.IGNORE_CASE)
    private val punctuation = Regex("[^\\p{L}\\p{N}]+")
    private val spaces = Regex("\\s+")
    /**
     * Matches names such as "poster_2.jpg" or "no-image.png".
     */
    private val placeholder = Regex("^(?:default|placeholder|no[_-]?(?:image|cover|poster)|missing|blank|logo|fallback|cover|poster)(?:[_-]?\\d+)?\\.[a-z0-9]+$")
    private val digest: ThreadLocal<MessageDigest> = ThreadLocal.withInitial { MessageDigest.getInstance("SHA-256") }
}
