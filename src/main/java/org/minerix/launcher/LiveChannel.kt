/*
 * Groups a channel's id, name and category id into one value.
 */
package org.minerix.launcher

/**
 * As a data class, equality and hashing compare all three strings.
 */
data class LiveChannel(val id: String, val name: String, val categoryId: String)
