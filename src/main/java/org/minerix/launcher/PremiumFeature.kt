/*
 * Lists the premium features, each pairing a lowercase snake_case key with the title shown to
 * users.
 */
package org.minerix.launcher

enum class PremiumFeature(val key: String, val title: String) {
    SPORTS("sports", "Sports Hub"),
    RECORDING("recording", "New recordings"),
    MY_LIST("my_list", "My List"),
    VISUAL_CREDITS("visual_credits", "AI Next Episode"),
    CLOUD_BACKUP("cloud_backup", "Encrypted cloud backup"),
    AUTO_CLOUD_BACKUP("auto_cloud_backup", "Automatic cloud backup"),
    CUSTOMISATION("customisation", "Premium customisation")
}
