/*
 * Carries a message meant for users. Archive reading rethrows it unchanged, and the key dialog
 * shows it.
 */
package org.minerix.launcher

class SubtitleFailure(message: String) : Exception(message)
