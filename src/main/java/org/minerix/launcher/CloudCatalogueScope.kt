/*
 * Builds an identity digest of a cloud profile by copying it into a fresh object, canonicalising
 * that copy and digesting the result.
 */
package org.minerix.launcher

import org.json.JSONException
import org.json.JSONObject

/** Digests the cloud profile with every key except "localHistories", so
 *  only the shared settings make up the identity. */
internal object CloudCatalogueScope {
  @Throws(JSONException::class)
  fun digest(value: JSONObject): String {
    val scoped = JSONObject()
    // Only top-level keys are filtered, so a "localHistories" key nested inside another value is
    // still digested.
    for (key in value.keys()) {
      if (key != "localHistories") scoped.put(key, value.get(key))
    }
    return ProfileRules.digest(CloudRules.canonical(scoped))
  }
}
