package org.minerix.launcher

// One catalogue item of a provider account.
data class Alias(
    val account: String,
    val kind: String,
    val id: String,
    val name: String,
    val image: String,
    val hint: CatalogueIdentity.Hint,
)
