/*
 * Pairs a provider with the key and display name it is saved under.
 */
package org.minerix.launcher

data class SavedProvider(val key: String, val name: String, val provider: Provider)
