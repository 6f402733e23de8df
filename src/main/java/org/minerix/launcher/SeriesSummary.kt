/*
 * Holds one series entry; only id and name lack defaults.
 */
package org.minerix.launcher

data class SeriesSummary(
    val id: String,
    val name: String,
    val image: String = "",
    val updated: Long = 0,
    val rating: Double = 0.0,
    val category: String = "",
    val added: Long = 0,
)
