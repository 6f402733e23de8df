/*
 * Sorts catalogue items newest first by added.
 */
package org.minerix.launcher

class CatalogActivityLoadCategoryComparator : Comparator<CatalogItem>{
    override fun compare(a: CatalogItem, b: CatalogItem): Int {
        return compareValues(b.added,a.added)
    }
}
