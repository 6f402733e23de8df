/*
 * Holds one constant notice stating that the app supplies no content and that users must only
 * access content they are authorised to view.
 */
package org.minerix.launcher

object ResponsibleUse {
    const val text = "MineRix is a media player. It does not supply TV channels, films, " +
        "subscriptions or viewing rights. Only connect services and watch content you are " +
        "authorised to access. You are responsible for checking your provider and permissions. " +
        "Premium pays for MineRix application features, not IPTV content. Nothing in this " +
        "notice limits your statutory rights."
}
