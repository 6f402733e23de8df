package org.minerix.launcher

import org.json.JSONObject

// Orders (key, rule) pairs by their CloudRules tag, highest first.
class TagDescendingComparator2<T> : Comparator<Any?> { override fun compare(o1: Any?, o2: Any?) = compareValues(CloudRules.tag((o2 as Pair<*, *>).second as JSONObject), CloudRules.tag((o1 as Pair<*, *>).second as JSONObject))}
