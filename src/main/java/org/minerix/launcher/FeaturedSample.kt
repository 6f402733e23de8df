/*
 * Bundles catalog items with identity facts keyed by string.
 */
package org.minerix.launcher

data class FeaturedSample(val items: List<CatalogItem>, val facts: Map<String, ContentIdentity>)
