/*
 * Holds a provider, kind and id key, parsed from a colon-separated reference.
 */
package org.minerix.launcher

data class MirrorCardKey(
    val provider: String,
    val kind: String,
    val id: String
) {
    companion object {
        fun parse(reference: String): MirrorCardKey? {
            // Limit 3 keeps any later colons in the id, so a:b:c:d gives id c:d.
            val parts = reference.split(':', limit = 3)
            return parts.takeIf { it.size == 3 && it.all(String::isNotBlank) }?.let {
                MirrorCardKey(it[0], it[1], it[2])
            }
        }
    }
}
