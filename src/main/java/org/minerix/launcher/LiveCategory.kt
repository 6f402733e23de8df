/*
 * Holds one provider category: its id and its display name.
 */
package org.minerix.launcher

data class LiveCategory(val id: String, val name: String)
