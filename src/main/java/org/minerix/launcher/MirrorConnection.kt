/*
 * Sends HTTPS requests to the one host and port named in a JSON invitation, with TLS and hostname
 * checks both tied to its pin. request goes through connect, optionally posts JSON, requires
 * status 200 and parses a size-bounded reply.
 */
package org.minerix.launcher

import java.net.Proxy
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class MirrorConnection(val invitation: JSONObject, private val timeoutMs: Int? = null) {
    private val host = invitation.getString("host")
    private val port = invitation.getInt("port")
    private val pin = invitation.getString("pin")
    private val tls = MirrorTls.client(pin)
    /**
     * An empty token means no Authorization header is sent; it is volatile so a token set on one
     * thread is seen by later connections.
     */
    @Volatile var token = ""
    val base = "https://$host:$port"
    fun connect(path: String): HttpsURLConnection {
        // The path must be a slash plus at most 120 allowed characters and must not contain "..".
        // For example, "/session" passes, but "/a/../b" throws IllegalArgumentException.
        require(path.matches(Regex("/[a-zA-Z0-9./_-]{0,120}")) && ".." !in path)
        require(MirrorRules.privateHost(host))
        val connection = URL(base + path).openConnection(Proxy.NO_PROXY) as HttpsURLConnection
        connection.sslSocketFactory = tls
        // Accept only the invited host whose leaf certificate matches the pinned digest.
        connection.hostnameVerifier = HostnameVerifier { name, session ->
            name == host && runCatching {
                MirrorRules.digest(session.peerCertificates[0].encoded) == pin
            }.getOrDefault(false)
        }
        // A null timeout gives 8000 ms to connect and 10000 ms to read; a given value applies to
        // both.
        connection.connectTimeout = timeoutMs ?: 8000
        connection.readTimeout = timeoutMs ?: 10000
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
        return connection
    }
    fun request(path: String, body: JSONObject? = null): JSONObject {
        val c = connect(path)
        try {
            if (body != null) {
                val data = body.toString().toByteArray()
                require(data.size <= 8192)
                c.requestMethod = "POST"
                c.doOutput = true
                c.setFixedLengthStreamingMode(data.size)
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(data) }
            }
            // Any status other than 200, including a redirect that is not followed, throws
            // IllegalStateException, and the finally block still disconnects.
            check(c.responseCode == 200) { "The TV session is unavailable or approval has expired." }
            val bytes = c.inputStream.use { it.readBytesBounded(16384) }
            return JSONObject(String(bytes))
        } finally { c.disconnect() }
    }
}
