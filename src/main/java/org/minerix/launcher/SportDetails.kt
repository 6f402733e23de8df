/*
 * Bundles a SportEvent with SportRow lists grouped under string keys.
 */
package org.minerix.launcher

data class SportDetails(
    val event: SportEvent,
    val sections: Map<String, List<SportRow>>,
)
