/*
 * Holds one subtitle release; its label shows the language with optional hearing-impaired and
 * season-pack markers, then the release name.
 */
package org.minerix.launcher

data class SubdlRelease(
    val id: String, val release: String, val language: String, val hearingImpaired: Boolean = false,
    val files: List<SubdlFile> = emptyList(), val fullSeason: Boolean = false, val seriesVerified: Boolean = false,
) { val label: String get() = "$language${if (hearingImpaired) " • Hearing impaired" else ""}${if (fullSeason) " • Season pack" else ""}\n$release" }
