/*
 * Value record of a saved recording: identity, start, duration, size, status and message.
 */
package org.minerix.launcher

data class SavedRecording(val id: String, val name: String, val started: Long, val seconds: Double,
                          val bytes: Long, val status: String, val message: String = "")
