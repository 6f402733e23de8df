/*
 * Holds one row of a combined browse page: the result with its added, updated and rating values.
 * reference names the row as provider:kind:id.
 */
package org.minerix.launcher

data class CombinedBrowseRow(val result: SearchResult, val added: Long, val updated: Long, val rating: Double) {
    val reference: String get() = "${result.providerKey}:${result.kind}:${result.id}"
}
