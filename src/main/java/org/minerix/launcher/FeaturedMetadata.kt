/*
 * Pairs a string-to-string languages map with identity facts by key.
 */
package org.minerix.launcher

data class FeaturedMetadata(val languages: Map<String, String>, val facts: Map<String, ContentIdentity>)
