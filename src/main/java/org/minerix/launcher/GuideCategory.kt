/*
 * Holds one guide category: its key, its display name, its member list, and whether it is a
 * folder.
 */
package org.minerix.launcher

data class GuideCategory(val key: String, val name: String, val members: List<String>, val folder: Boolean = false)
