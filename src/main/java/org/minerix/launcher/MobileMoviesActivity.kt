/*
 * A browse screen that reuses MobileBrowseActivity, limited to movie results.
 */
package org.minerix.launcher

class MobileMoviesActivity : MobileBrowseActivity() {
    override val scope = SearchScope.MOVIE
}
