/*
 * Defines the four quality metal tiers, ordered bronze to platinum.
 */
package org.minerix.launcher

enum class QualityMetal { BRONZE, SILVER, GOLD, PLATINUM }
