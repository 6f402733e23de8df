/*
 * A movie's saved position, duration and finished flag for resuming.
 */
package org.minerix.launcher

data class MovieProgress(val item: CatalogItem, val position: Long, val duration: Long, val completed: Boolean)
