/*
 * Describes one searchable item; updated, rating and added default to zero.
 */
package org.minerix.launcher

data class SearchRecord(
  val id: String,
  val name: String,
  val image: String,
  val extension: String,
  val category: String,
  val updated: Long = 0,
  val rating: Double = 0.0,
  val added: Long = 0,
)
