/*
 * Shows the saved queries for one provider and scope in a dialog. Picking a query opens a second
 * dialog that either passes it to choose or removes it. Removing, clearing or pressing Back there
 * reopens the list through show, so it reflects the store's current contents.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog

internal object SearchHistoryUi {
  fun show(
    activity: Activity,
    provider: String,
    scope: SearchScope,
    choose: (String) -> Unit,
  ) {
    val store = SearchHistory(activity, provider, scope)
    val items = store.queries()
    // Drops a leading "Search " from the scope title; other titles stay unchanged.
    val scopeName = scope.title.removePrefix("Search ")
    AlertDialog.Builder(activity)
      .setTitle("Recent searches · $scopeName")
      .apply {
        if (items.isEmpty()) {
          setMessage(
            "No saved searches here yet. Searches are saved on this device when you open a result or submit a search; typing alone is not saved. They are never uploaded.",
          )
        } else {
          // index refers to items as loaded when this dialog was built.
          setItems(items.toTypedArray()) { _, index ->
            val query = items[index]
            AlertDialog.Builder(activity)
              .setTitle(query)
              .setItems(arrayOf("Search again", "Remove this search")) { _, choice ->
                if (choice == 0) choose(query) else {
                  store.remove(query)
                  show(activity, provider, scope, choose)
                }
              }
              .setNegativeButton("Back") { _, _ -> show(activity, provider, scope, choose) }
              .show()
          }.setNeutralButton("Clear Search History") { _, _ ->
            AlertDialog.Builder(activity)
              .setTitle("Clear these searches?")
              .setMessage("Remove saved searches for this provider and section on this device. Your watch history is unchanged.")
              .setPositiveButton("Clear") { _, _ ->
                store.clear()
                show(activity, provider, scope, choose)
              }
              .setNegativeButton("Cancel", null)
              .show()
          }
        }
      }
      .setNegativeButton("Back", null)
      .show()
  }
}
