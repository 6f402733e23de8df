/*
 * One search hit's kind, ids and display fields; the provider key defaults to empty and the
 * provider count to one.
 */
package org.minerix.launcher

data class SearchResult(
    val kind: String,
    val key: String,
    val id: String,
    val name: String,
    val image: String,
    val extension: String,
    val category: String,
    val providerKey: String = "",
    val providers: Int = 1,
)
