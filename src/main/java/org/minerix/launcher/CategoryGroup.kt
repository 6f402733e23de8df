/*
 * Named grouping that pairs a label with its list of live categories.
 */
package org.minerix.launcher

data class CategoryGroup(val name: String, val members: List<LiveCategory>)
