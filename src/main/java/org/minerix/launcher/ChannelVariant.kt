/*
 * Holds one playable stream of a logical channel.
 */
package org.minerix.launcher

data class ChannelVariant(val id: String, val label: String, val categoryId: String, val providerKey: String = "")
