/*
 * Groups categories into genre sections by finding whole-word aliases in each category's
 * normalized name. available drops blank-id categories, returns the last result when the filtered
 * list equals the previous one, and otherwise rebuilds sections in genre order; sections keeps at
 * most eight.
 */
package org.minerix.launcher

import java.util.Locale

object MovieGenres {
    data class Section(val name: String, val categories: List<LiveCategory>)

    /**
     * Insertion order fixes section order; each value holds pipe-separated aliases.
     */
    private val genres = linkedMapOf(
        "Action" to "action",
        "Comedy" to "comedy",
        "Drama" to "drama",
        "Thriller" to "thriller",
        "Science Fiction" to "sci fi|science fiction|scifi",

        "Horror" to "horror",
        "Family" to "family|kids|children",
        "Animation" to "animation|animated",
        "Adventure" to "adventure",
        "Romance" to "romance|romantic",
        "Documentary" to "documentary|documentaries",
        "Crime" to "crime",
        "Fantasy" to "fantasy",
        "Mystery" to "mystery",
        "History" to "history|historical",
        "War & Politics" to "war|politics|political",
        "Western" to "western",
        "Reality" to "reality",
        "Music" to "music|musical",
        "Talk Shows" to "talk show|talk shows"
    )

    /**
     * Each run of non-alphanumerics becomes one space, so "Sci-Fi Movies" becomes "sci fi movies"
     * and matches the alias " sci fi ".
     */
    private val normal = Regex("[^a-z0-9]+")
    // Phrases and titles are padded with spaces so only whole words match.
    private val phrases = genres.map { (name, aliases) ->
        name to aliases.split('|').map { " $it " }
    }
    private var previous: List<LiveCategory>? = null
    private var cached = emptyList<Section>()

    val names: List<String> get() = genres.keys.toList()

    fun sections(categories: List<LiveCategory>) = available(categories).take(8)

    @Synchronized
    fun available(categories: List<LiveCategory>): List<Section> {
        val source = categories.filter { it.id.isNotBlank() }
        if (previous == source) {
            CataloguePerf.event("genre.available.hit")
            return cached
        }
        CataloguePerf.event("genre.available.miss")
        val normalized = source.map { category ->
            category to " ${normal.replace(category.name.lowercase(Locale.ROOT), " ")} "
        }
        // A category can land in several sections; genres without matches are omitted, and
        // duplicate ids keep their first entry.
        cached = phrases.mapNotNull { (name, aliases) ->
            normalized.filter { (_, title) ->
                aliases.any(title::contains)
            }.map { it.first }.distinctBy { it.id }.takeIf(List<LiveCategory>::isNotEmpty)?.let { Section(name, it) }
        }
        previous = source
        return cached
    }
}
