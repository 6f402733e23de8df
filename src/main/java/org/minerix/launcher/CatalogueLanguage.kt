/*
 * Classifies catalogue entries by spoken language. detect first reduces the labels found in a
 * title to one code, and consults the category only when the title gives no usable result.
 * Category results are kept in a shared, locked cache. Labels come from leading, trailing and
 * bracketed tokens matched by a set of regexes. code maps each token through the alias table or
 * the keys of names, and collapse merges the codes it finds, turning two or more into multi.
 * identityTitle uses the same regexes to strip labels from a title's edges, and matches applies a
 * chosen language to a detected one.
 */
package org.minerix.launcher

/// Detects the spoken language of catalogue entries from their titles and
/// categories.
object CatalogueLanguage {
    /// Catalogue language codes and their display names.
    val names = linkedMapOf(
        "" to "English", "" to "German", "" to "French", "" to "Spanish",
        "" to "Italian", "" to "Portuguese", "" to "Dutch", "" to "Polish",
        "" to "Turkish", "" to "Arabic", "" to "Hindi", "" to "Russian",
        "" to "Albanian", "" to "Greek", "" to "Romanian", "" to "Hungarian",
        "" to "Czech", "" to "Slovak", "" to "Croatian", "" to "Serbian",
        "" to "Bosnian", "" to "Slovenian", "" to "Bulgarian", "" to "Ukrainian",
        "" to "Swedish", "" to "Norwegian", "" to "Danish", "" to "Finnish",
        "" to "Lithuanian", "" to "Latvian", "" to "Estonian", "" to "Hebrew",
        "" to "Persian", "" to "Urdu", "" to "Bengali", "" to "Tamil",
        "" to "Telugu", "" to "Malayalam", "" to "Kannada", "" to "Chinese",
        "" to "Japanese", "" to "Korean", "" to "Thai", "" to "Vietnamese",
        "" to "Indonesian", "" to "Malay", "" to "Filipino", "" to "Afrikaans",
        "" to "Kurdish", "" to "Maltese", "" to "Swahili"
        , // Aggregated archive categories, not one specific spoken language.
          "multi" to "Mixed languages",
          "" to "Unclassified or regional labels"
    )

    /**
     * Keys are lowercase spellings and values are catalogue codes. code looks here before it looks
     * at the keys of names. Only keys of four or more characters feed categoryWords, so
     * three-letter keys such as "per" and "may" count only as explicit tokens.
     */
    private val aliases = mapOf(
        "" to "", "english" to "", "" to "",
        "" to "", "german" to "", "deutsch" to "",
        "" to "", "" to "", "french" to "",
        "" to "", "spanish" to "", "" to "",
        "italian" to "", "" to "", "portuguese" to "",
        "" to "", "" to "", "dutch" to "",
        "" to "", "polish" to "", "" to "",
        "turkish" to "", "" to "", "arabic" to "",
        "" to "", "hindi" to "", "" to "",
        "russian" to "", "" to "", "" to "",
        "albanian" to "", "" to "", "" to "",
        "greek" to "", "" to "", "" to "", "" to "",
        "romanian" to "", "" to "", "hungarian" to "",
        "" to "", "" to "", "" to "", "czech" to "",
        "" to "", "" to "", "slovak" to "", "" to "",
        "" to "", "croatian" to "", "" to "",
        "serbian" to "", "" to "", "bosnian" to "",
        "" to "", "slovenian" to "", "" to "",
        "bulgarian" to "", "" to "", "" to "",
        "ukrainian" to "", "" to "", "" to "",
        "swedish" to "", "" to "", "" to "", "" to "",
        "norwegian" to "", "" to "", "" to "",
        "danish" to "", "" to "", "finnish" to "",
        "" to "", "lithuanian" to "", "" to "",
        "latvian" to "", "" to "", "estonian" to "",
        "" to "", "hebrew" to "", "per" to "", "" to "",
        "farsi" to "", "persian" to "", "" to "",
        "urdu" to "", "" to "", "bengali" to "", "" to "",
        "tamil" to "", "" to "", "telugu" to "", "" to "",
        "malayalam" to "", "" to "", "kannada" to "",
        "" to "", "" to "", "chinese" to "",
        "mandarin" to "", "" to "", "" to "",
        "japanese" to "", "" to "", "" to "",
        "korean" to "", "" to "", "thai" to "", "" to "",
        "vietnamese" to "", "" to "", "indonesian" to "",
        "may" to "", "" to "", "malay" to "", "" to "",
        "filipino" to "", "tagalog" to "", "latino" to "",
        "castellano" to "", "multi" to "multi", "dual" to "multi",
        "" to "", "afrikaans" to "", "" to "",
        "kurdish" to "", "sorani" to "", "badini" to "",
        "" to "", "maltese" to "", "" to "",
        "swahili" to "", "kiswahili" to ""
    )

    private val verticalBars = Regex("")
    /**
     * The inside of a bracket is in group 1 or, when that is empty, in group 2.
     */
    private val brackets = Regex("")
    /**
     * labels and identityTitle use this with matchEntire. Group 1 is the token, group 2 is the
     * separator that labels checks, and group 3 is the rest of the title.
     */
    private val prefix = Regex("")
    /**
     * Group 1 is the title body and group 2 is the trailing token.
     */
    private val suffix = Regex("")
    /**
     * Group 1 is the leading token and group 2 is the rest.
     */
    private val barePrefix = Regex("")
    /**
     * Group 1 is the body and group 2 is the trailing token.
     */
    private val bareSuffix = Regex("")
    /**
     * Group 1 is the end-of-part token passed to code.
     */
    private val categoryEndCode = Regex("")
    /**
     * Matches tails such as "Chapter Two", "Part 1" or a four-digit year, optionally followed by a
     * bracketed year, e.g. "Welcome to Derry (2025)".
     */
    private val literalItTail = Regex(
        """^(?:chapter\s*(?:one|two|1|2)|welcome\s+to\s+derry|part\s*(?:one|two|1|2)|[12][0-9]{3})(?:\s*\(\d{4}\))?$""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Matches whole titles such as "Ben-Hur 1959" or "May December (2023)". labels returns an
     * empty set for these.
     */
    private val literalNames = Regex(
        """^(?:ben[- ]hur|de[- ]lovely|de palma|may december)(?:\s*[- ]?\(?[12][0-9]{3}\)?)?$""",
        RegexOption.IGNORE_CASE
    )
    private val sciFi = Regex("""""", RegexOption.IGNORE_CASE)
    /**
     * Matches a four-digit year starting with 1 or 2, with optional brackets on either side, e.g.
     * "(1999)" or "2004".
     */
    private val yearOnly = Regex("""^\(?[12][0-9]{3}\)?$""")
    /**
     * Needs multi or dual at the very start, followed by the end of the text or one of the
     * separators space, slash, plus, bar, underscore or hyphen. "Multi-Subs" matches but
     * "multiplex" does not.
     */
    private val mixedLabel = Regex("""^(?:multi|dual)(?:$|[ /+|_-])""", RegexOption.IGNORE_CASE)
    private val tokenSplit = Regex("""""")
    private val shortMarker = Regex("""""")
    /**
     * labels checks the raw token against this set and addLabel checks the uppercase form.
     */
    private val ambiguousBare = setOf(
        "", "", "", "", "", "", "", "",
        "", "", ""
    )
    /**
     * code returns null for any token whose uppercase form is in this set, so these tokens never
     * map to a language directly.
     */
    private val regionalTags = setOf(
        "", "", "", "", "", "",
        "", "", "", "", "",
        "", "", ""
    )
    /// Bracketed tokens that are never treated as language markers.
    private val nonLanguageMarkers = setOf(
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""
    )

    /**
     * Lowercase language names, aliases of four or more characters and a few country names, each
     * mapped to a code, with the mixed entries left out. A later put overwrites an earlier one for
     * the same key.
     */
    private val categoryWords: Map<String, String> = buildMap {
        for ((code, name) in names.filterKeys { it !in setOf("multi", "") }) {
            put(name.lowercase(), code)
        }
        for ((key, value) in aliases.filter {
            it.key.length >= 4 && it.value !in setOf("multi", "")
        }) put(key, value)
        // Country names mapped to their language.
        put("china", "")
        put("sweden", "")
        put("brazil", "")
        put("philippines", "")
        put("malta", "")
    }
    /**
     * Regex.escape makes each word match literally.
     */
    private val categoryWordPattern: Regex = run {
        // Longest words first so that longer names win over their prefixes.
        val words = categoryWords.keys.sortedByDescending { it.length }
            .joinToString("|") { Regex.escape(it) }
        Regex("" + words + "", RegexOption.IGNORE_CASE)
    }

    /// Regional words that mark a category without naming a single language.
    private val regionWordPattern = Regex(
        """\b(?:africa|african|nordic|scandinavian|indian|india|malaysia|bollywood|switzerland|exyu)\b""",
        RegexOption.IGNORE_CASE
    )

    // Access-ordered cache of category results, capped at 512 entries.
    private val categories = object : LinkedHashMap<String, String>(128, 0.75f, true) {
        // The map is access-ordered, so even a get reorders it. This is why categoryLanguage also
        // takes the lock for reads.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean =
            size > 512
    }

    /**
     * collapse removes these values before counting, so they never turn a result into multi.
     */
    private val filterSet = setOf("")

    /**
     * Resolves a token without regard to case. Special spellings are checked first, then regional
     * tags (which give null), then the alias table, then an exact key of names. Any other token
     * gives null.
     */
    private fun code(value: String): String? {
        val token = value.lowercase()
        if (token in setOf("", "")) return "multi"
        if (token == "") return ""
        if (token.uppercase() in regionalTags) return null
        return aliases[token] ?: token.takeIf(names::containsKey)
    }

    /**
     * Trims the text, rewrites vertical-bar variants as a plain |, turns no-break spaces into
     * ordinary spaces, then trims again.
     */
    private fun normalise(value: String): String = value.trim()
        .replace(verticalBars, "|")
        .replace('\u00A0', ' ')
        .trim(*charArrayOf())

    /// Drops one leading quote character when the rest of the text starts
    /// with a recognised language prefix.
    private fun markerText(value: String): String {
        var text = normalise(value)
        if (text.firstOrNull() in listOf('\'', '’', '‘', '"')) {
            val remainder = text.drop(1)
            // Only the token of the prefix pattern decides. A quote before a known prefix label is
            // dropped; an ordinary quoted title keeps its quote.
            if (prefix.matchEntire(remainder)?.groupValues?.get(1)?.let(::code) != null) {
                text = remainder
            }
        }
        return text
    }

    private fun collapse(values: Set<String>): String {
        val known = values - filterSet
        return when {
            // An explicit mixed label or two or more real codes become multi.
            known.contains("multi") || known.size > 1 -> "multi"
            known.size == 1 -> known.single()
            // When no code is left, the fallback depends on the raw set, not on known.
            values.contains("") -> ""
            else -> ""
        }
    }

    /**
     * Collects codes from one title or category component. The checks run in this order: mixed
     * label, bare prefix, bare suffix, each bracket, full prefix, full suffix. Each hit goes into
     * the same insertion-ordered set, so later checks add codes and never replace earlier ones.
     */
    private fun labels(value: String): Set<String> {
        val text = markerText(value)
        val found = linkedSetOf<String>()
        // Empty text and the literal or sciFi titles return an empty set at once.
        if (text.isEmpty() || text.matches(literalNames) || text.matches(sciFi)) return found

        // A leading multi/dual label marks mixed languages.
        if (text.contains(mixedLabel)) found += "multi"
        // Bare matches are weak. addLabel ignores unmapped short markers for them, and when the
        // rest is only a year it also drops ambiguous tokens.
        barePrefix.matchEntire(text)?.let { match ->
            if (match.groupValues[1] !in ambiguousBare &&
                match.groupValues[1] !in regionalTags
            ) addLabel(found, match.groupValues[1], strong = false, rest = match.groupValues[2])
        }
        bareSuffix.matchEntire(text)?.let { match ->
            if (match.groupValues[2] !in ambiguousBare) {
                addLabel(found, match.groupValues[2], strong = false)
            }
        }

        for (match in brackets.findAll(text)) {
            // A bracket that makes up the whole text leaves a blank remainder and is skipped. A
            // title that is only "(…)" is therefore not read as a label.
            val remainder = text.removeRange(match.range).trim()
            if (remainder.isBlank()) continue
            val inside = normalise(match.groupValues[1].ifEmpty { match.groupValues[2] })
            if (inside.contains(mixedLabel)) {
                found += "multi"
                continue
            }
            val parts = inside.split(tokenSplit).filter(String::isNotBlank)
            // Every token in the bracket must be a code or a short marker. One ordinary word, as
            // in a subtitle, discards the whole bracket.
            if (parts.all { code(it) != null || it.matches(shortMarker) }) {
                parts.forEach { addLabel(found, it, strong = true) }
            }
        }

        prefix.matchEntire(text)?.let { m ->
            val token = m.groupValues[1]
            val tail = m.groupValues[3]
            // A prefix followed by a chapter, part or year tail belongs to the
            // title itself and is not a language label.
            val literalIt = token.equals("", ignoreCase = true) &&
                m.groupValues[2] in listOf(":", "-", "", "") &&
                tail.matches(literalItTail)
            if (!literalIt) addLabel(found, token, strong = true, rest = tail)
        }
        suffix.matchEntire(text)?.let { m -> addLabel(found, m.groupValues[2], strong = true) }
        return found
    }

    /**
     * Adds the code for token to found. For a strong call, a short marker with no code adds a
     * fixed entry instead.
     */
    private fun addLabel(
        found: MutableSet<String>,
        token: String,
        strong: Boolean,
        rest: String = ""
    ) {
        if (token.uppercase() in nonLanguageMarkers) return
        // When the rest is only a year, e.g. a token followed by "(1999)", the token is dropped
        // unless it maps to a code and is not ambiguous.
        if (rest.matches(yearOnly)) {
            val upper = token.uppercase()
            if (upper in ambiguousBare || code(token) == null) return
        }
        code(token)?.let(found::add) ?: run {
            if (strong && token.matches(shortMarker)) found += ""
        }
    }

    /**
     * Checks the cache under the lock, computes without holding it, then stores the result. Two
     * threads may compute the same category at once; both store the same value.
     */
    private fun categoryLanguage(value: String): String {
        synchronized(categories) {
            categories[value]?.let { return it }
        }
        val text = normalise(value)
        val found = linkedSetOf<String>()
        text.split(*charArrayOf()).forEach { part ->
            // Labels may be attached to any component of an aggregate category.
            found += labels(part)
            // Each component is tried three ways: its labels, the whole trimmed component as a
            // code, and a code at its end through categoryEndCode unless the component matches
            // sciFi.
            code(part.trim())?.let(found::add)
            if (!part.trim().matches(sciFi)) {
                categoryEndCode.find(part)?.let { match ->
                    code(match.groupValues[1])?.let(found::add)
                }
            }
        }
        // Searches the whole normalised text for language or country names anywhere. For example,
        // a category containing "Brazil" adds the code that put gives for brazil.
        categoryWordPattern.findAll(text).forEach { match ->
            categoryWords[match.value.lowercase()]?.let(found::add)
        }
        if (text.contains(regionWordPattern)) found += ""
        // The result is cached under the raw value, not the normalised text, so differently spaced
        // categories get their own entries.
        return collapse(found).also {
            synchronized(categories) { categories[value] = it }
        }
    }

    /**
     * Title labels take precedence. The category is consulted only when the title gives no usable
     * code.
     */
    fun detect(title: String, category: String = ""): String {
        val explicit = collapse(labels(title))
        if (explicit.isNotEmpty() && explicit != "") return explicit
        val inferred = categoryLanguage(category)
        // Fall back to the title's own result when the category yields nothing.
        return inferred.ifEmpty { explicit }
    }

    /// Strips language labels from the edges of a title, repeating up to four
    /// times, so that variants of one work group together.
    fun identityTitle(value: String): String {
        // Each pass strips at most one label, in this order: prefix, bare prefix, suffix, bare
        // suffix, edge bracket. Later steps run only while text is unchanged. Only tokens that
        // code maps to the one compared value are removed. With four passes, a title carrying five
        // stacked labels keeps the last one.
        var text = markerText(value)
        repeat(4) {
            val before = text
            prefix.matchEntire(text)?.let { match ->
                if (code(match.groupValues[1]) == "") text = match.groupValues[3].trim()
            }
            if (text == before) barePrefix.matchEntire(text)?.let { match ->
                if (code(match.groupValues[1]) == "") text = match.groupValues[2].trim()
            }
            // A trailing label is only stripped when the title ends in a letter.
            if (text == before && text.lastOrNull()?.isLetter() == true) {
                suffix.matchEntire(text)?.let { match ->
                    if (code(match.groupValues[2]) == "") {
                        text = match.groupValues[1].trim()
                    }
                }
            }
            if (text == before) bareSuffix.matchEntire(text)?.let { match ->
                if (code(match.groupValues[2]) == "") text = match.groupValues[1].trim()
            }
            if (text == before && (text.startsWith('[') || text.startsWith('(') || text.endsWith(']') || text.endsWith(')'))) {
                // Only a bracket touching the start or the end qualifies, and only the first such
                // bracket is removed in a pass.
                brackets.findAll(text).firstOrNull { match ->
                    (match.range.first == 0 || match.range.last == text.lastIndex) &&
                        code(match.groupValues[1].ifEmpty { match.groupValues[2] }.trim()) == ""
                }?.let { match ->
                    text = text.removeRange(match.range).trim()
                }
            }
            // A pass that changes nothing ends the loop early.
            if (text == before) return text
        }
        return text
    }

    /**
     * An empty selection accepts every language. Because && binds tighter than ||, includeUnknown
     * only adds entries whose language is empty.
     */
    fun matches(language: String, selected: String, includeUnknown: Boolean): Boolean =
        selected.isEmpty() || language == selected || includeUnknown && language.isEmpty()

    /// Builds the SQL condition for a selected catalogue language; only known
    /// codes are accepted.
    fun sql(selected: String, includeUnknown: Boolean): String =
        selected.takeIf(names::containsKey)?.let {
            " AND (catalogue_language='$it'${if (includeUnknown) " OR catalogue_language=''" else ""})"
        }.orEmpty()
}
