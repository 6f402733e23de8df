/*
 * Republishes search results while keeping the scroll position. It captures the focused or first
 * visible row and its top offset before publish, then scrolls to the row that
 * SearchFocusRules.position picks in the new results.
 */
package org.minerix.launcher

import android.view.View
import android.widget.ListView

internal object SearchListPosition {
  fun update(
    list: ListView,
    before: List<SearchResult?>,
    after: List<SearchResult?>,
    retain: Boolean,
    publish: () -> Unit,
  ) {
    val selected = if (list.hasFocus() && list.selectedItemPosition >= 0) {
      list.selectedItemPosition
    } else {
      list.firstVisiblePosition
    }
    val offset = (list.getChildAt(selected - list.firstVisiblePosition)
      ?: list.getChildAt(0))?.top ?: list.paddingTop
    val selectedItem = before.getOrNull(selected)
    publish()
    // Restore the position only when both the old and the new results are non-empty.
    if (retain && before.isNotEmpty() && after.isNotEmpty()) {
      val target = SearchFocusRules.position(selectedItem, after, selected)
      // A negative target leaves the list where publish put it.
      if (target >= 0) list.setSelectionFromTop(target, offset - list.paddingTop)
    }
  }
}
