/*
 * Decides whether two source candidates are the same programme, giving a confidence and a reason,
 * and whether a playback position can carry over to another source. Live channels are compared by
 * normalised channel name and broadcast country. Other kinds pass through hard conflict checks
 * (identifiers, year, language, runtime, edition), then ambiguity checks against Evidence gathered
 * from the whole family of candidates. Evidence can be built once with evidence() and reused for
 * many pairs through the Evidence overload of assess.
 */
package org.minerix.launcher

import java.util.Locale
import kotlin.math.abs

object SourceMatchRules {
    enum class Confidence { NONE, POSSIBLE, STRONG }
    data class Match(val confidence: Confidence, val reason: String)

    /** Title, artwork and conflict facts gathered once from a family of candidates. */
    class Evidence(
        val titles: Map<String, Pair<String, Int>>,
        val artwork: Map<String, String>,
        val yearConflict: Boolean,
        val imdbConflict: Boolean,
        val tmdbConflict: Boolean,
        val durationConflict: Boolean,
        /** True when every candidate reports its family as complete. */
        val complete: Boolean = true
    )

    /**
     * The `.?s?` part accepts "director cut", "directors cut" and "director's cut". Because the
     * match ignores case, "EXTENDED EDITION" also matches.
     */
    private val editionLabel = Regex("director.?s? cut|extended(?: edition| cut)?|unrated|uncut|theatrical(?: cut)?", RegexOption.IGNORE_CASE)
    /**
     * Has no cached titles or artwork, so assessPair parses each name itself. It reports no
     * conflicts and is complete, so none of the ambiguity checks can fire.
     */
    private val empty = Evidence(emptyMap(), emptyMap(), false, false, false, false)

    /**
     * Uses the identity's edition when it is set. Otherwise it collects every label found in the
     * name, lowercases it, collapses whitespace, then removes duplicates and sorts. For example,
     * "Film Unrated Extended  Edition" gives "extended edition,unrated". An empty result means
     * unknown, which conflicts() never treats as a difference.
     */
    private fun edition(row: SourceCandidate): String {
        row.identity?.edition?.takeIf(String::isNotBlank)?.let { return it }
        return editionLabel.findAll(row.result.name)
            .map { it.value.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ") }
            .distinct().sorted().joinToString(",")
    }

    /**
     * A blank expected name matches anything. Both sides need the same non-blank title, and a year
     * of 0 on either side counts as unknown rather than different.
     */
    fun sameListingName(expected: String, current: String): Boolean {
        if (expected.isBlank()) return true
        val (expectedTitle, expectedYear) = CatalogueIdentity.title(expected)
        val (currentTitle, currentYear) = CatalogueIdentity.title(current)
        return expectedTitle.isNotBlank() && expectedTitle == currentTitle &&
            (expectedYear == 0 || currentYear == 0 || expectedYear == currentYear)
    }

    /**
     * Titles and artwork are keyed by the raw name and image, so assessPair can look them up
     * instead of parsing them again. A candidate's year comes from its identity when positive,
     * otherwise from its parsed name. Durations conflict when they spread by more than the larger
     * of 2 minutes or 2% of the longest. For a 7,200,000 ms longest, 2% is 144,000, so the
     * tolerance is 144 s.
     */
    fun evidence(family: List<SourceCandidate>): Evidence {
        if (family.isEmpty()) return empty
        val titles = family.map { it.result.name }.distinct().associateWith { CatalogueIdentity.title(it) }
        val durations = family.mapNotNull { it.identity?.duration?.takeIf { duration -> duration > 0 } }
        val artwork = family.map { it.result.image }.distinct().associateWith(CatalogueIdentity::artwork)
        val yearValues = family.map { it.identity?.year?.takeIf { year -> year > 0 } ?: titles.getValue(it.result.name).second }
        return Evidence(
            titles = titles,
            artwork = artwork,
            yearConflict = yearValues.filter { it > 0 }.distinct().size > 1,
            imdbConflict = family.mapNotNull { it.identity?.imdb?.takeIf(String::isNotBlank) }.distinct().size > 1,
            tmdbConflict = family.mapNotNull { it.identity?.tmdb?.takeIf(String::isNotBlank) }.distinct().size > 1,
            durationConflict = durations.size > 1 && durations.max() - durations.min() > maxOf(120_000L, durations.max() / 50),
            complete = family.all { it.familyComplete }
        )
    }

    /**
     * Family evidence is built only for non-live pairs of the same kind, and it is rebuilt on
     * every call.
     */
    fun assess(a: SourceCandidate, b: SourceCandidate, family: List<SourceCandidate> = emptyList()): Match =
        assess(a, b, if (a.result.kind != "live" && a.result.kind == b.result.kind) evidence(family) else empty)

    fun assess(a: SourceCandidate, b: SourceCandidate, batch: Evidence): Match {
        val match = assessPair(a, b, batch)
        // Counts one event per outcome, such as "matching.assessment.possible".
        CataloguePerf.event("matching.assessment.${match.confidence.name.lowercase(Locale.ROOT)}")
        return match
    }

    /**
     * Every hard conflict returns NONE before titles are compared. The POSSIBLE ambiguity cases
     * come next, and STRONG is reached only when all of them pass.
     */
    private fun assessPair(a: SourceCandidate, b: SourceCandidate, batch: Evidence): Match {
        if (a.result.kind != b.result.kind) return Match(Confidence.NONE, "Different content types")
        if (a.result.kind == "live") {
            if (LiveIdentity.name(a.result.name) != LiveIdentity.name(b.result.name)) {
                return Match(Confidence.NONE, "Different broadcasts or timeshifts")
            }
            val countryA = LiveGuideRules.country(a.result.name, a.result.category)
            val countryB = LiveGuideRules.country(b.result.name, b.result.category)
            return when {
                // Two blank countries are equal here, so they give STRONG.
                countryA == countryB -> Match(Confidence.STRONG, "Same channel and broadcast region")
                countryA.isBlank() || countryB.isBlank() ->
                    Match(Confidence.POSSIBLE, "Broadcast country is missing from one source")
                else -> Match(Confidence.NONE, "Different broadcast countries")
            }
        }

        // Falls back to parsing when the batch has no entry for the name, as with the empty
        // evidence.
        val (titleA, yearA0) = batch.titles[a.result.name] ?: CatalogueIdentity.title(a.result.name)
        val (titleB, yearB0) = batch.titles[b.result.name] ?: CatalogueIdentity.title(b.result.name)
        val x = a.identity; val y = b.identity
        // A missing or blank value on either side is never a conflict.
        fun conflicts(left: String?, right: String?) = !left.isNullOrBlank() && !right.isNullOrBlank() && left != right
        if (conflicts(x?.imdb, y?.imdb) || conflicts(x?.tmdb, y?.tmdb)) {
            return Match(Confidence.NONE, "Conflicting programme identifiers")
        }
        val yearA = x?.year?.takeIf { it > 0 } ?: yearA0
        val yearB = y?.year?.takeIf { it > 0 } ?: yearB0
        if (yearA > 0 && yearB > 0 && yearA != yearB) return Match(Confidence.NONE, "Different release years")
        if (conflicts(a.language, b.language)) return Match(Confidence.NONE, "Different language versions")
        // For two 90-minute movies (5,400,000 ms), 2% is 108,000, so the 120,000 ms floor applies.
        // A 3-minute difference then returns NONE.
        if (a.result.kind == "movie" && x != null && y != null && x.duration > 0 && y.duration > 0 &&
            abs(x.duration - y.duration) > maxOf(120_000L, maxOf(x.duration, y.duration) / 50)
        ) {
            return Match(Confidence.NONE, "Different runtimes or editions")
        }
        val editionA = edition(a); val editionB = edition(b)
        if (conflicts(editionA, editionB)) return Match(Confidence.NONE, "Different editions")
        // `&&` binds tighter than `||`, so either matching non-blank identifier is enough.
        val sameIdentifier = x != null && y != null && (
            x.imdb.isNotBlank() && x.imdb == y.imdb || x.tmdb.isNotBlank() && x.tmdb == y.tmdb
        )
        // Without a shared identifier, a missing fact on either side is ambiguous when the batch shows several values for it.
        return when {
            // A shared identifier lets differing titles through, but a blank title never matches.
            titleA.isBlank() || (titleA != titleB && !sameIdentifier) ->
                Match(Confidence.NONE, "Different titles")
            editionA.isBlank() != editionB.isBlank() ->
                Match(Confidence.POSSIBLE, "Edition information is incomplete")
            !sameIdentifier && !batch.complete ->
                Match(Confidence.POSSIBLE, "More versions are cached than this bounded check can inspect")
            // Fires when there is no shared identifier, at least one year is unknown, and the
            // batch holds more than one year.
            !sameIdentifier && !(yearA != 0 && yearB != 0 || !batch.yearConflict) ->
                Match(Confidence.POSSIBLE, "Several different versions share this title")
            !sameIdentifier && (x?.imdb.isNullOrBlank() || y?.imdb.isNullOrBlank()) && batch.imdbConflict ->
                Match(Confidence.POSSIBLE, "Several different versions share this title")
            !sameIdentifier && (x?.tmdb.isNullOrBlank() || y?.tmdb.isNullOrBlank()) && batch.tmdbConflict ->
                Match(Confidence.POSSIBLE, "Several different versions share this title")
            // Applies only to movies where one duration is unknown and the family's durations
            // disagree.
            a.result.kind == "movie" && ((x?.duration ?: 0L) == 0L || (y?.duration ?: 0L) == 0L) && batch.durationConflict ->
                Match(Confidence.POSSIBLE, "Several runtimes or editions share this title")
            else -> {
                val artworkA = batch.artwork[a.result.image] ?: CatalogueIdentity.artwork(a.result.image)
                val artworkB = batch.artwork[b.result.image] ?: CatalogueIdentity.artwork(b.result.image)
                // Mismatched years were already rejected, so one known year is enough. Artwork
                // counts only when it is non-blank and equal on both sides.
                val reliable = sameIdentifier || yearA > 0 || yearB > 0 ||
                    artworkA.isNotBlank() && artworkA == artworkB
                if (reliable) Match(Confidence.STRONG, "Exact title; available identifying facts agree")
                else Match(Confidence.POSSIBLE, "Exact title; year or other identifying information is missing")
            }
        }
    }

    /**
     * Durations of 0 or less are unknown and skip their checks. For current 6,000,000 and next
     * 6,100,000, the tolerance is max(120,000, 122,000) = 122,000. The difference of 100,000 fits,
     * so resuming is allowed if the position is below 6,100,000.
     */
    fun resume(position: Long, currentDuration: Long, nextDuration: Long): Boolean =
        position >= 0 && (nextDuration <= 0L || position < nextDuration) &&
            (currentDuration <= 0L || nextDuration <= 0L ||
                abs(currentDuration - nextDuration) <= maxOf(120_000L, maxOf(currentDuration, nextDuration) / 50))
}
