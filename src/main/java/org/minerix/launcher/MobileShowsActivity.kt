/*
 * Reuses the mobile browse screen with its search scope fixed to series.
 */
package org.minerix.launcher

/**
 * Small-screen Shows: the reusable browser scoped to series.
 */
class MobileShowsActivity : MobileBrowseActivity() {
    override val scope = SearchScope.SERIES
}
