/*
 * Sorts movie rows newest first by added.
 */
package org.minerix.launcher

class CatalogActivityLoadMovieRowsComparator : Comparator<CatalogItem> {
    override fun compare(a: CatalogItem, b: CatalogItem): Int {
        return compareValues(b.added,a.added)
    }
}
