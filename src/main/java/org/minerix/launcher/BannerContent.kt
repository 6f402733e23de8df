/*
 * Immutable banner record whose data-class equality and copy cover all five string fields.
 */
package org.minerix.launcher

data class BannerContent(
    val id: String,
    val title: String,
    val artwork: String,
    val metadata: String,
    val description: String
)
