/*
 * Records one connection check's state, time and source, and writes them as a JSON object with
 * those three keys.
 */
package org.minerix.launcher

import org.json.JSONObject

data class ProviderConnection(
    val state: String,
    val checkedAt: Long,
    val source: String = "device"
) {
    fun json(): JSONObject = JSONObject()
        .put("state", state)
        .put("checkedAt", checkedAt)
        .put("source", source)
}
