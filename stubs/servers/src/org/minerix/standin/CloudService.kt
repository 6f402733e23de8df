/*
 * Stand-in for the MineRix account and cloud service (https://cloud-service.example), which can't be had
 * here. Accounts come from stubs/servers/cloud/accounts.json; sign-ins, devices and data live in memory.
 * Account API (/api/account/): sign-in, status, sign-out; cloud API: mirror-permit (a Watch Together ticket
 * signed with Publisher.sign). Every account is reported as not Premium
 * (plan "Free"): nothing in this service can make one paid; only a test may, by overriding status().
 * Served through ServiceHost under the host name cloud-service.example.
 */
package org.minerix.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

open class CloudService(accounts: File = File("stubs/servers/cloud/accounts.json")) : HttpHandler {
    private val accounts = JSONArray(accounts.readText()).let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
    /** Sign-in token -> (accountId, deviceId). */
    protected val sessions = ConcurrentHashMap<String, Pair<String, String>>()

    /** The membership reported for an account: always Free here. */
    protected open fun status(account: JSONObject): JSONObject = JSONObject().put("accountId", account.getString("accountId"))
        .put("premium", false).put("plan", "Free").put("email", account.getString("email"))
        .put("devices", sessions.values.filter { it.first == account.getString("accountId") }.map { it.second }.distinct().size).put("deviceLimit", 3)

    override fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        val body = if (x.requestMethod == "GET") JSONObject() else runCatching { JSONObject(x.requestBody.readBytes().decodeToString()) }.getOrDefault(JSONObject())
        val session = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
        val account = session?.let { s -> accounts.first { it.getString("accountId") == s.first } }
        when {
            path == "/api/account/sign-in" && x.requestMethod == "POST" -> {
                val found = accounts.firstOrNull { it.getString("email").equals(body.optString("email"), true) && it.getString("password") == body.optString("password") }
                    ?: return reply(x, 401, JSONObject().put("error", "The email address or password is not correct."))
                val token = token()
                val device = "dev-" + digest(found.getString("accountId") + "|" + x.requestHeaders.getFirst("X-MineRix-Device"))
                sessions[token] = found.getString("accountId") to device
                reply(x, 200, JSONObject().put("token", token).put("deviceId", device).put("status", status(found)))
            }
            account == null -> reply(x, 401, JSONObject().put("error", "Sign in again."))
            path == "/api/account/status" -> reply(x, 200, status(account))
            path == "/api/account/sign-out" -> {
                sessions.remove(x.requestHeaders.getFirst("Authorization").removePrefix("Bearer "))
                reply(x, 200, JSONObject())
            }
            else -> cloud(x, path, body, account, session.second)
        }
    }

    /** The cloud API (/api/cloud/...) for a signed-in device. */
    protected open fun cloud(x: HttpExchange, path: String, body: JSONObject, account: JSONObject, device: String) =
        if (path == "/api/cloud/mirror-permit" && x.requestMethod == "POST") permit(x, body, account.getString("accountId"), device)
        else reply(x, 404, JSONObject().put("error", "Unknown request."))

    /** Signs a Watch Together permit for this device over the scope the app sent; it says who asks, not what they paid. */
    private fun permit(x: HttpExchange, body: JSONObject, accountId: String, device: String) {
        val fields = listOf("purpose", "role", "profile", "pin", "session", "nonce", "hostNonce")
        if (body.opt("v") != 2 || fields.any { body.optString(it).isEmpty() } || body.opt("generation").let { it !is Int && it !is Long })
            return reply(x, 400, JSONObject().put("error", "Invalid permit request."))
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject().put("v", 2).put("aud", "minerix-lan-mirror").put("sub", accountId).put("device", device)
            .put("generation", body.getLong("generation")).put("iat", now).put("exp", now + 60)
        fields.forEach { claims.put(it, body.getString(it)) }
        reply(x, 200, JSONObject().put("ticket", Publisher.sign(claims)))
    }

    protected fun reply(x: HttpExchange, status: Int, body: JSONObject) =
        ProviderServer.send(x, status, "application/json", body.toString().toByteArray())

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

    private fun digest(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).take(12).joinToString("") { "%02x".format(it) }
}
