/*
 * Holds one featured pick: the provider key, the provider's display name (source), the item, and
 * the same title from other providers as options.
 */
package org.minerix.launcher

data class CombinedFeatureChoice(
    val providerKey: String,
    val source: String,
    val item: CatalogItem,
    val options: List<CombinedFeatureChoice> = emptyList(),
)
