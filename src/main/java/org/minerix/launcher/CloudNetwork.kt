/*
 * Sends authenticated JSON requests to the cloud API and returns the parsed response object. The
 * session is read once per instance from MembershipStore and supplies the bearer token and
 * accountId. Every non-2xx status, missing token or oversized body becomes a CloudFailure.
 */
package org.minerix.launcher

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class CloudNetwork(private val context: Context) {
    /**
     * The session is loaded at construction, so a later sign-in needs a new instance.
     */
    private val session = MembershipStore(context).load()
    val accountId: String = session.optJSONObject("status")?.optString("accountId").orEmpty()

    fun request(
        path: String,
        data: JSONObject? = null,
        method: String = if (data == null) "GET" else "POST",
    ): JSONObject {
        val token = session.optString("token")
        // Fails with 401 before any connection is opened.
        if (token.isEmpty()) {
            throw CloudFailure(401, "Sign in to your MineRix account first.")
        }
        val connection = URL("https://cloud-service.example/api/cloud/$path").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // Redirects are not followed, so a 3xx status surfaces as a CloudFailure.
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-MineRix-Device", DeviceIdentity.value(context))
            connection.setRequestProperty("X-MineRix-Sync", "5")
            if (data != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(data.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // errorStream can be null, which yields an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // Read in chunks and abort once the body exceeds the size cap.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                val buffer = StringBuilder()
                val chunk = CharArray(4096)
                while (true) {
                    val read = reader.read(chunk)
                    if (read < 0) break
                    buffer.appendRange(chunk, 0, read)
                    // This is checked after each chunk, so the buffer may pass 3,000,000 by less
                    // than one chunk before the 413.
                    if (buffer.length > 3_000_000) throw CloudFailure(413, "Cloud response too large.")
                }
                buffer.toString()
            }.orEmpty()
            // An empty or non-JSON body becomes an empty object, so errors fall back to the
            // default message.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (status !in 200..299) {
                throw CloudFailure(status, json.optString("error", "Cloud service unavailable. Local data is unchanged."))
            }
            return json
        } finally {
            // Runs on every path, including thrown failures.
            connection.disconnect()
        }
    }
}
