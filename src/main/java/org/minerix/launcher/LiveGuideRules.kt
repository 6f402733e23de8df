/*
 * Assigns live TV channels and their categories a country code, strips country markers from their
 * names, and orders category names for display. categoryCountry reads flag emoji and textual
 * markers from a category, reduces them to one code, "multi" or an empty result, and caches that
 * outcome. country prefers flags in the channel name, then a marker found after peeling qualifier
 * prefixes, and otherwise falls back to the category's country. identityName and displayCategory
 * reuse marker to cut the marker text away, while rank and ordered sort category names by content
 * section.
 */
package org.minerix.launcher

import java.text.Normalizer

object LiveGuideRules {
    /**
     * Ordered map from code to display label. "multi" and "unknown" are pseudo-codes that alias
     * building leaves out, and flags only accepts codes that are keys here.
     */
    val countries = linkedMapOf(
        "" to "United Kingdom", "" to "United States", "" to "Pakistan",
        "" to "Ireland", "" to "Canada", "" to "Australia", "" to "New Zealand",
        "" to "India", "" to "Bangladesh", "" to "Sri Lanka", "" to "Nepal", "" to "Afghanistan",
        "" to "Germany", "" to "France", "" to "Italy", "" to "Spain", "" to "Portugal",
        "" to "Netherlands", "" to "", "" to "Switzerland", "" to "Austria", "" to "Sweden",
        "" to "Norway", "" to "Denmark", "" to "Finland", "" to "Iceland", "" to "Poland",
        "" to "Czech Republic", "" to "Slovakia", "" to "Hungary", "" to "Romania", "" to "Bulgaria",
        "" to "Greece", "" to "Turkey", "" to "Russia", "" to "Ukraine", "" to "Albania", "" to "Serbia", "" to "Croatia", "" to "Bosnia", "" to "Slovenia", "" to "North Macedonia",
        "" to "China", "" to "Hong Kong", "" to "Taiwan", "" to "Japan", "" to "South Korea",
        "" to "Saudi Arabia", "" to "United Arab Emirates", "" to "Qatar", "" to "",
        "" to "Bahrain", "" to "Oman", "" to "",
        "" to "Iran", "" to "", "" to "Palestine", "" to "Egypt",
        "" to "Morocco", "" to "Tunisia", "" to "Algeria", "" to "South Africa",
        "" to "Nigeria", "" to "Ghana", "" to "Kenya", "" to "Tanzania", "" to "Uganda",
        "" to "Brazil", "" to "Mexico", "" to "Argentina", "" to "Chile", "" to "Colombia", "" to "Peru",
        "" to "Malta", "" to "Cyprus", "" to "Georgia", "" to "Armenia", "" to "Azerbaijan",
        "" to "Philippines", "" to "Malaysia", "" to "Singapore", "" to "Indonesia", "" to "Thailand", "" to "Vietnam",
        "multi" to "Multiple countries", "unknown" to "Unassigned country"
    )

    /**
     * Lookup keyed by uppercase text. Every real country adds its code and its label, and then the
     * explicit extra entries are added; putAll overwrites any earlier entry with the same text.
     */
    private val aliases = buildMap {
        countries.filterKeys { it !in setOf("unknown", "multi") }.forEach { (code, label) ->
            put(code.uppercase(), code); put(label.uppercase(), code)
        }
        putAll(mapOf(
            "" to "", "" to "", "GREAT BRITAIN" to "", "ENGLAND" to "", "SCOTLAND" to "", "WALES" to "", "NORTHERN IRELAND" to "", "" to "",
            "" to "", "" to "", "" to "", "" to "", "" to "", "UNITED STATES OF AMERICA" to "", "" to "", "PAKISTANI" to "",
            "" to "", "" to "", "" to "", "REPUBLIC OF IRELAND" to "", "CAN" to "",
            "" to "", "" to "", "" to "", "" to "", "" to "", "" to "", "" to "", "" to "",
            "" to "", "" to "", "" to "", "" to "", "" to "", "" to "", "" to "", "" to "",
            "" to "", "" to "", "" to "", "RSA" to "",
            "" to "", "ARG" to "", "" to "", "" to "",
            "" to "", "CZECHIA" to "",
        ))
    }

    private val wrappers = setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
    private val bars = Regex("")
    private val label = Regex("", RegexOption.IGNORE_CASE)
    private val bracket = Regex("", RegexOption.IGNORE_CASE)
    private val tail = Regex("", RegexOption.IGNORE_CASE)
    /**
     * Sorted longest first so that a longer alias such as "UNITED STATES OF AMERICA" wins over a
     * shorter alias that is its prefix. Only keys longer than three characters are kept, so short
     * codes go through the regex and first-word paths instead.
     */
    private val fullAliases = aliases.keys.filter { it.length > 3 }.sortedByDescending { it.length }
    private val identityPrefix = Regex("")
    // Access-ordered map used as a small LRU cache.
    private val categoryCache = object : LinkedHashMap<String, String>(128, .75f, true) {
        // The third constructor argument makes iteration follow access order, so removal drops the
        // least recently read entry once a 513th is inserted. Because get also reorders entries,
        // every use goes through synchronized.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 512
    }
    /**
     * Matches "adult" or "adults" as whole words, but "xxx" and "porn" anywhere, even inside other
     * words.
     */
    private val adult = Regex("""\badults?\b|xxx|porn""", RegexOption.IGNORE_CASE)
    /**
     * A name's base rank is the index of the first pattern in this list that matches it; rank
     * moves indices 5..7 to 8..10.
     */
    private val sections = listOf(
        Regex("""\b(entertainment|terrestrial)\b""", RegexOption.IGNORE_CASE), Regex("""\bcomedy\b""", RegexOption.IGNORE_CASE), Regex("""\b(movies?|cinema|films?)\b""", RegexOption.IGNORE_CASE),
        Regex("""\bnews\b""", RegexOption.IGNORE_CASE), Regex("""sport|espn|\b(cricket|football|rugby|tennis|golf|ufc|boxing|dazn|bein)\b""", RegexOption.IGNORE_CASE),
        Regex("""\b(kids?|children|cartoons?)\b""", RegexOption.IGNORE_CASE), Regex("""\b(documentar\w*|factual)\b""", RegexOption.IGNORE_CASE), Regex("""\bmusic\b""", RegexOption.IGNORE_CASE)
    )

    /**
     * NFKC folds compatibility forms, such as full-width letters, into plain ones so they can
     * match aliases. Anything matched by bars is then rewritten as a single '|'.
     */
    internal fun normal(value: String) = Normalizer.normalize(value, Normalizer.Form.NFKC)
        .replace(bars, "|")
        .trim()

    /**
     * Tries the bracket, label, leading full alias, first word (only when bare) and tail rules in
     * that order. It returns the resolved code and the leftover text from the first rule whose key
     * is a known alias and not a wrapper, or null if none applies.
     */
    private fun marker(value: String, bare: Boolean): Pair<String, String>? {
        val text = normal(value)
        val upper = text.uppercase()
        if (upper in wrappers) return null
        bracket.matchEntire(text)?.let {
            val key = it.groupValues[1].uppercase()
            if (key !in wrappers) aliases[key]?.let { code -> return code to it.groupValues[2] }
        }
        label.matchEntire(text)?.let {
            val key = it.groupValues[1].uppercase()
            if (key !in wrappers) aliases[key]?.let { code -> return code to it.groupValues[2] }
        }
        fullAliases.firstOrNull { upper == it || upper.startsWith("$it ") || upper.startsWith("$it|") || upper.startsWith("$it:") || upper.startsWith("$it-") }?.let {
            // When bare is false, a following space is not enough: the next non-space character
            // must be '|', ':' or '-'. So "UNITED KINGDOM | NEWS" resolves here, but "UNITED
            // KINGDOM NEWS" falls through to the later rules.
            if (bare || upper == it || text.drop(it.length).trimStart().firstOrNull() in setOf('|', ':', '-')) return aliases.getValue(it) to text.drop(it.length).trim(*charArrayOf())
        }
        if (bare) {
            // In bare mode the first space-delimited word alone is looked up, and the remainder is
            // everything after that first space.
            val key = upper.substringBefore(' ').trim(*charArrayOf())
            if (key !in wrappers) aliases[key]?.let { return it to text.dropWhile { c -> c != ' ' }.trim() }
        }
        tail.matchEntire(text)?.let {
            val key = it.groupValues[1].uppercase()
            // For a tail marker, the remainder is the text before the last '|', then cut again
            // before the last ':'.
            if (key !in wrappers) aliases[key]?.let { code -> return code to text.substringBeforeLast('|').substringBeforeLast(':').trim() }
        }
        return null
    }

    // Pairs of regional indicator symbols spell out two-letter country codes.
    private fun flags(value: String): Set<String> {
        // Regional indicator symbols U+1F1E6 to U+1F1FF all share this high surrogate, so a string
        // without it cannot contain a flag.
        if (!value.contains('\uD83C')) return emptySet()
        val points = value.codePoints().toArray()
        val codes = linkedSetOf<String>()
        // Every adjacent pair is checked, not just steps of two, so three indicators in a row
        // yield two overlapping candidates.
        for (i in 0 until points.size - 1) {
            if (points[i] in 0x1F1E6..0x1F1FF && points[i + 1] in 0x1F1E6..0x1F1FF) {
                // Maps each indicator onto 'a' to 'z'. For example, U+1F1EC is 6 above U+1F1E6,
                // which gives 97 + 6 = 'g', and U+1F1E7 gives 'b', so the pair yields "gb".
                val code = "${(points[i] + 97 - 0x1F1E6).toChar()}${(points[i + 1] + 97 - 0x1F1E6).toChar()}"
                if (code in countries) codes += code
            }
        }
        return codes
    }

    /**
     * Gives "" for no codes, the code itself for one, and "multi" for two or more.
     */
    private fun collapse(values: Set<String>) = when {
        values.isEmpty() -> ""
        values.size == 1 -> values.single()
        else -> "multi"
    }

    fun categoryCountry(category: String): String {
        // The lookup and the store each take the lock, but the work between them does not. Two
        // callers may both compute the same category, and the last store wins.
        synchronized(categoryCache) { categoryCache[category]?.let { return it } }
        val values = flags(category).toMutableSet()
        normal(category).split(*charArrayOf()).forEach { part ->
            marker(part, true)?.let { (code, rest) ->
                if (values.isEmpty() || code in values || rest.isBlank()) values += code
            }
        }
        if ("" in values && "" in values && Regex("""\bCHINA\b""", RegexOption.IGNORE_CASE).containsMatchIn(category)) values -= ""
        return collapse(values).also { synchronized(categoryCache) { categoryCache[category] = it } }
    }

    fun country(name: String, category: String = ""): String {
        val group = categoryCountry(category)
        // Flags in the channel name override everything; several different flags give "multi".
        val direct = collapse(flags(name))
        if (direct.isNotEmpty()) return direct
        var text = normal(name)
        var identified = ""
        // Runs at most eight passes. Each pass tries a non-bare marker, and if none is found it
        // peels one identityPrefix layer whose qualifier is a wrapper, then retries on the inner
        // text.
        for (attempt in 0 until 8) {
            marker(text, false)?.let { identified = it.first }
            if (identified.isNotEmpty()) break
            val match = identityPrefix.matchEntire(text) ?: break
            // Group 1 is the qualifier, with group 2 used when group 1 is blank.
            val qualifier = match.groupValues[1].ifBlank { match.groupValues[2] }.uppercase()
            if (qualifier !in wrappers) break
            text = match.groupValues[3]
        }
        return identified.ifEmpty { group }
    }

    fun identityName(value: String): String {
        var text = normal(value)
        // Peels up to eight layers. A wrapper or alias qualifier prefix is stripped first,
        // otherwise a marker remainder is taken, and the text is returned as soon as neither
        // applies. return@repeat only moves on to the next pass.
        repeat(8) {
            val match = identityPrefix.matchEntire(text)
            if (match != null) {
                val qualifier = match.groupValues[1].ifBlank { match.groupValues[2] }.uppercase()
                if (qualifier in wrappers || qualifier in aliases) {
                    text = match.groupValues[3]
                    return@repeat
                }
            }
            val resolved = marker(text, false) ?: return text
            text = resolved.second
        }
        return text
    }

    /**
     * Pseudo-codes show their full label, while real codes are upper-cased.
     */
    fun short(code: String) = when (code) {
        "" -> ""
        "unknown", "multi" -> countries.getValue(code)
        else -> code.uppercase()
    }

    /**
     * With no selection or a pseudo-code the name is returned unchanged. Otherwise wrapper parts
     * are dropped, a part marked with the selected country is replaced by its remainder, and other
     * parts are kept. If nothing is left, the original name is returned.
     */
    fun displayCategory(name: String, selected: String): String = if (selected.isEmpty() || selected in setOf("unknown", "multi")) name else
        normal(name).split(*charArrayOf()).mapNotNull {
            val label = it.trim()
            if (label.uppercase() in wrappers) return@mapNotNull null
            val found = marker(label, true)
            if (found != null && found.first == selected) found.second.takeIf(String::isNotBlank) else label.takeIf(String::isNotBlank)
        }.joinToString(" | ").ifBlank { name }

    /**
     * Lower ranks sort first. Adult names are always 1000, and "sky sports", the unnamed pattern
     * and "espn" take 5, 6 and 7 ahead of the section check.
     */
    fun rank(name: String): Int {
        if (adult.containsMatchIn(name)) return 1_000
        if (Regex("""sky\s*sports?""", RegexOption.IGNORE_CASE).containsMatchIn(name)) return 5
        if (Regex("", RegexOption.IGNORE_CASE).containsMatchIn(name)) return 6
        if (Regex("""\bespn\b""", RegexOption.IGNORE_CASE).containsMatchIn(name)) return 7
        // The first matching pattern in list order wins. For example, "Kids Movies" matches the
        // movies pattern at index 2 before the kids pattern at index 5, so it ranks 2.
        val index = sections.indexOfFirst { it.containsMatchIn(name) }
        return when (index) {
            in 0..4 -> index
            in 5..7 -> index + 3
            else -> if (Regex("""\bgeneral\b""", RegexOption.IGNORE_CASE).containsMatchIn(name)) 0 else 100
        }
    }

    /**
     * The sort is stable and breaks rank ties by the normalized, lower-cased name. Both rank and
     * name are recomputed on each comparison.
     */
    fun <T> ordered(values: List<T>, name: (T) -> String) = values.sortedWith(compareBy<T> { rank(name(it)) }
        .thenBy { normal(name(it)).lowercase() })
}
