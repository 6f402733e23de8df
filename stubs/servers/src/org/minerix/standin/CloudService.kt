/*
 * Stand-in for the MineRix account and cloud service (https://cloud-service.example), which can't be had
 * here. Accounts come from stubs/servers/cloud/accounts.json (email, password, accountId, and an optional
 * vault {accessMode "simple"|"private", enabled}); sign-ins, devices, records, backups and grants live in
 * memory for the life of the service.
 * Account API (/api/account/): sign-in, link and link/poll (a TV sign-in approved on the website, see
 * approveLink), status, sign-out; at most three signed-in devices an account.
 * Cloud API (/api/cloud/, bearer token of a sign-in): status, device-key, account-access, password, records
 * (cursor pages; a stale base gets 409), provider-support (key, grants, apply), browser-request and
 * browser-approve, backups and backups/{id} (latest three kept), mirror-permit (a Watch Together ticket signed
 * with Publisher.sign). The service keeps ciphers it cannot read: in "simple" vault mode it holds the account
 * key and hands it to signed-in devices; in "private" mode envelopes and password configs come from the
 * website side (the public functions below, which test code calls as the website or the developer would).
 * Every account is reported as not Premium (plan "Free"), and every cloud call but status and mirror-permit is
 * then refused with 403: nothing in this service can make an account paid; only a test may, by overriding
 * status() (the cloud status follows it).
 * Served through ServiceHost under the host name cloud-service.example (in a test: AppTest.signIn or services; on
 * its own: main).
 */
package org.minerix.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

open class CloudService(accounts: File = File("stubs/servers/cloud/accounts.json")) : HttpHandler {
    private val accounts = JSONArray(accounts.readText()).let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
    /** Sign-in token -> (accountId, deviceId). */
    protected val sessions = ConcurrentHashMap<String, Pair<String, String>>()
    /** TV sign-ins waiting for approval on the website: request id -> {code, device, expires, token?}. */
    private val links = ConcurrentHashMap<String, JSONObject>()
    private val data = ConcurrentHashMap<String, Store>()
    /** The developer-support key pair; its public half is served by provider-support/key. */
    private val developer = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** What the service keeps for one account. */
    private class Store(val vault: JSONObject?) {
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        var password: JSONObject? = null
        /** deviceId -> {publicKey, envelope?} */
        val devices = mutableMapOf<String, JSONObject>()
        /** record id -> {id, kind, cipher, version, seq, mutation} */
        val records = mutableMapOf<String, JSONObject>()
        var seq = 0L
        /** backup id -> {id, created, size, cipher, includesCredentials} */
        val backups = mutableMapOf<String, JSONObject>()
        /** grant id -> the grant as posted, with revision, acknowledged, revoked, expires, reply? */
        val grants = mutableMapOf<String, JSONObject>()
        /** browser request id -> {id, keyId, publicKey, envelope?} */
        val browsers = mutableMapOf<String, JSONObject>()
    }

    /** The membership reported for an account: always Free here. */
    protected open fun status(account: JSONObject): JSONObject = JSONObject().put("accountId", account.getString("accountId"))
        .put("premium", false).put("plan", "Free").put("email", account.getString("email"))
        .put("devices", devices(account.getString("accountId")).size).put("deviceLimit", 3)

    override fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        val body = if (x.requestMethod == "GET") JSONObject() else runCatching { JSONObject(x.requestBody.readBytes().decodeToString()) }.getOrDefault(JSONObject())
        val session = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
        val account = session?.let { s -> accounts.first { it.getString("accountId") == s.first } }
        when {
            path == "/api/account/sign-in" && x.requestMethod == "POST" -> {
                val found = accounts.firstOrNull { it.getString("email").equals(body.optString("email"), true) && it.getString("password") == body.optString("password") }
                    ?: return reply(x, 401, JSONObject().put("error", "The email address or password is not correct."))
                signIn(found, x.requestHeaders.getFirst("X-MineRix-Device").orEmpty())?.let { reply(x, 200, it) }
                    ?: reply(x, 403, JSONObject().put("error", "This account is signed in on three devices. Sign out on one first."))
            }
            path == "/api/account/link" && x.requestMethod == "POST" -> {
                val request = token().take(22)
                val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[SecureRandom().nextInt(32)] }.joinToString("").chunked(4).joinToString("-")
                links[request] = JSONObject().put("code", code).put("device", x.requestHeaders.getFirst("X-MineRix-Device").orEmpty())
                    .put("expires", System.currentTimeMillis() + 600_000)
                reply(x, 200, JSONObject().put("request", request).put("code", code).put("expires", 600).put("interval", 2))
            }
            path == "/api/account/link/poll" && x.requestMethod == "POST" -> {
                val link = links[body.optString("request")]?.takeIf { it.getLong("expires") > System.currentTimeMillis() }
                    ?: return reply(x, 410, JSONObject().put("error", "The sign-in code expired. Try again."))
                when {
                    link.has("reply") -> { links.remove(body.optString("request")); reply(x, 200, link.getJSONObject("reply")) }
                    link.has("error") -> { links.remove(body.optString("request")); reply(x, 403, JSONObject().put("error", link.getString("error"))) }
                    else -> reply(x, 200, JSONObject().put("pending", true))
                }
            }
            account == null -> reply(x, 401, JSONObject().put("error", "Sign in again."))
            path == "/api/account/status" -> reply(x, 200, status(account))
            path == "/api/account/sign-out" -> {
                sessions.remove(x.requestHeaders.getFirst("Authorization").removePrefix("Bearer "))
                reply(x, 200, JSONObject())
            }
            path.startsWith("/api/cloud/") -> {
                val store = data.getOrPut(account.getString("accountId")) { Store(account.optJSONObject("vault")) }
                synchronized(store) { cloud(x, path.removePrefix("/api/cloud/"), body, account, session.second, store) }
            }
            else -> reply(x, 404, JSONObject().put("error", "Unknown request."))
        }
    }

    /** A new sign-in of [device] (the app's X-MineRix-Device) for [account], or null past the device limit. */
    private fun signIn(account: JSONObject, device: String): JSONObject? {
        val id = account.getString("accountId")
        val deviceId = "dev-" + digest("$id|$device")
        if (deviceId !in devices(id) && devices(id).size >= 3) return null
        val token = token()
        sessions[token] = id to deviceId
        return JSONObject().put("token", token).put("deviceId", deviceId).put("status", status(account))
    }

    private fun devices(accountId: String) = sessions.values.filter { it.first == accountId }.map { it.second }.toSet()

    private fun cloud(x: HttpExchange, path: String, body: JSONObject, account: JSONObject, device: String, store: Store) {
        val id = account.getString("accountId")
        val method = x.requestMethod
        val query = x.requestURI.query.orEmpty()
        val premium = status(account).optBoolean("premium")
        fun refuse(status: Int, error: String) = reply(x, status, JSONObject().put("error", error))
        if (path == "status" && method == "GET") return reply(x, 200, JSONObject().put("accountId", id).put("premium", premium)
            .put("backupsAvailable", premium).put("providerLibraryAvailable", premium).put("providerSupportAvailable", premium)
            .put("providerSupportPending", store.grants.values.count { !it.optBoolean("revoked") && it.getLong("revision") > it.getLong("acknowledged") })
            .put("serverTime", System.currentTimeMillis() / 1000)
            .apply { store.vault?.let { put("vault", JSONObject().put("enabled", it.optBoolean("enabled", true)).put("accessMode", it.optString("accessMode", "private"))
                .put("config", JSONObject().put("keyId", keyId(store)))) } })
        if (path == "mirror-permit" && method == "POST") return permit(x, body, id, device)
        if (!premium) return refuse(403, "An active Premium membership or trial is required.")
        val vault = store.vault ?: return refuse(404, "Set up the encrypted vault on your account website first.")
        when {
            path == "device-key" && method == "POST" -> {
                val key = body.optString("publicKey").takeIf { it.matches(B64) && it.length in 40..400 } ?: return refuse(400, "Invalid device key.")
                store.devices.getOrPut(device) { JSONObject() }.put("publicKey", key)
                reply(x, 200, JSONObject())
            }
            path == "device-key" && method == "GET" ->
                reply(x, 200, JSONObject().apply { store.devices[device]?.optJSONObject("envelope")?.let { put("envelope", it) } })
            path == "account-access" && method == "GET" -> {
                if (vault.optString("accessMode", "private") != "simple") return refuse(403, "This account uses a private vault.")
                reply(x, 200, JSONObject().put("keyId", keyId(store)).put("key", b64(store.key)))
            }
            path == "password" && method == "GET" -> reply(x, 200, JSONObject().apply { store.password?.let { put("config", it) } })
            path == "records" && method == "GET" -> {
                val after = Regex("(?:^|&)after=(\\d+)").find(query)?.groupValues?.get(1)?.toLong() ?: 0L
                val page = store.records.values.filter { it.getLong("seq") > after }.sortedBy { it.getLong("seq") }
                val shown = page.take(100)
                reply(x, 200, JSONObject().put("records", JSONArray(shown.map { r -> JSONObject().put("id", r.getString("id")).put("kind", r.getString("kind"))
                    .put("cipher", r.getJSONObject("cipher")).put("version", r.getLong("version")) }))
                    .put("cursor", shown.lastOrNull()?.getLong("seq") ?: maxOf(after, 0)).put("more", page.size > shown.size))
            }
            path == "records" && method == "POST" -> {
                val records = body.optJSONArray("records")?.let { a -> (0 until a.length()).map(a::getJSONObject) }
                    ?.takeIf { it.size in 1..10 && it.all(::validRecord) } ?: return refuse(400, "Invalid records.")
                // A retry of an accepted write (same mutation) is not applied twice.
                val fresh = records.filterNot { r -> store.records[r.getString("id")]?.let { it.optString("mutation") == r.getString("mutation") && it.getLong("version") == r.getLong("base") + 1 } == true }
                if (fresh.any { r -> (store.records[r.getString("id")]?.getLong("version") ?: 0L) != r.getLong("base") })
                    return refuse(409, "Another device changed this data. Sync again.")
                if (store.records.size + fresh.count { it.getString("id") !in store.records } > 2000) return refuse(413, "Cloud record quota exceeded.")
                fresh.forEach { r ->
                    store.records[r.getString("id")] = JSONObject().put("id", r.getString("id")).put("kind", r.getString("kind")).put("cipher", r.getJSONObject("cipher"))
                        .put("version", r.getLong("base") + 1).put("seq", ++store.seq).put("mutation", r.getString("mutation"))
                }
                reply(x, 200, JSONObject())
            }
            path == "provider-support/key" && method == "GET" -> {
                val key = b64(developer.public.encoded)
                reply(x, 200, JSONObject().put("publicKey", key).put("keyId", b64(MessageDigest.getInstance("SHA-256").digest(developer.public.encoded))))
            }
            path == "provider-support" && method == "GET" -> {
                val summary = "summary=true" in query
                reply(x, 200, JSONObject().put("grants", JSONArray(store.grants.values.map { g ->
                    if (!summary) g else JSONObject().also { s -> listOf("id", "providerId", "revoked", "revision", "acknowledged").forEach { s.put(it, g.get(it)) } }
                })))
            }
            path == "provider-support" && method == "POST" -> {
                val grantId = body.optString("id")
                if (body.optString("action") != "grant" || !body.optBoolean("confirmed") || !grantId.matches(ID) || grantId in store.grants ||
                    listOf("providerId", "recordId", "keyId", "serverKeyId", "replyPublic").any { body.optString(it).isEmpty() } ||
                    body.optJSONObject("clientKey") == null || body.optJSONObject("offer") == null) return refuse(400, "Invalid grant.")
                if (store.records[body.getString("recordId")] == null) return refuse(404, "Sync this provider to Cloud first.")
                store.grants[grantId] = JSONObject(body.toString()).put("revision", 0).put("acknowledged", 0).put("revoked", false).put("expires", 0)
                reply(x, 200, JSONObject().put("message", "Developer help is on for this provider. Turn it off at any time."))
            }
            path == "provider-support" && method == "DELETE" -> {
                val revoked = if (body.optString("action") == "revoke-all") store.grants.values.toList()
                    else listOfNotNull(store.grants[body.optString("id")] ?: return refuse(404, "This grant no longer exists."))
                revoked.forEach { it.put("revoked", true).remove("reply") }
                reply(x, 200, JSONObject().put("message", if (revoked.size == 1) "Developer help ended." else "Developer help ended for every provider."))
            }
            path == "provider-support/apply" && method == "POST" -> {
                val grant = store.grants[body.optString("id")]?.takeIf { !it.optBoolean("revoked") } ?: return refuse(404, "This grant no longer exists.")
                if (body.optLong("revision") != grant.getLong("revision") || grant.getLong("revision") <= grant.getLong("acknowledged")) return refuse(409, "This edit was already handled.")
                val records = body.optJSONArray("records")?.let { a -> (0 until a.length()).map(a::getJSONObject) }?.takeIf { it.all(::validRecord) } ?: return refuse(400, "Invalid records.")
                if (records.any { r -> (store.records[r.getString("id")]?.getLong("version") ?: 0L) != r.getLong("base") }) return refuse(409, "Another device changed this data. Sync again.")
                records.forEach { r ->
                    store.records[r.getString("id")] = JSONObject().put("id", r.getString("id")).put("kind", r.getString("kind")).put("cipher", r.getJSONObject("cipher"))
                        .put("version", r.getLong("base") + 1).put("seq", ++store.seq).put("mutation", r.getString("mutation"))
                }
                grant.put("acknowledged", grant.getLong("revision")).put("providerId", body.optString("providerId", grant.getString("providerId")))
                reply(x, 200, JSONObject())
            }
            path == "browser-request" && method == "GET" -> reply(x, 200, JSONObject().apply {
                store.browsers.values.firstOrNull { !it.has("envelope") }?.let { put("pending", JSONObject().put("id", it.getString("id")).put("keyId", it.getString("keyId")).put("publicKey", it.getString("publicKey"))) }
            })
            path == "browser-approve" && method == "POST" -> {
                val request = store.browsers[body.optString("id")]?.takeIf { !it.has("envelope") } ?: return refuse(404, "This request expired. Start again on your phone.")
                val envelope = body.optJSONObject("envelope")?.takeIf { it.optString("requestId") == request.getString("id") && it.optString("keyId") == keyId(store) }
                    ?: return refuse(400, "Invalid approval.")
                request.put("envelope", envelope)
                reply(x, 200, JSONObject())
            }
            path == "backups" && method == "GET" -> reply(x, 200, JSONObject().put("backups", JSONArray(store.backups.values.reversed().sortedByDescending { it.getLong("created") }.map { b ->
                JSONObject().put("id", b.getString("id")).put("created", b.getLong("created")).put("size", b.getLong("size")).put("includesCredentials", b.getBoolean("includesCredentials")) })))
            path.startsWith("backups/") -> {
                val backup = path.removePrefix("backups/").takeIf { it.matches(ID) } ?: return refuse(400, "Invalid backup id.")
                when (method) {
                    "PUT" -> {
                        val cipher = body.optJSONObject("cipher")?.takeIf { it.optInt("v") == 1 && it.optString("iv").matches(B64) && it.optString("data").matches(B64) }
                            ?: return refuse(400, "Invalid backup.")
                        val size = cipher.toString().toByteArray().size
                        if (size > 256 * 1024) return refuse(413, "This encrypted snapshot exceeds the 256 KiB cloud limit.")
                        store.backups[backup] = JSONObject().put("id", backup).put("created", System.currentTimeMillis() / 1000).put("size", size)
                            .put("cipher", cipher).put("includesCredentials", body.optBoolean("includesCredentials"))
                        // The oldest snapshot goes only once the new one is stored.
                        while (store.backups.size > 3) store.backups.remove(store.backups.values.minBy { it.getLong("created") }.getString("id"))
                        reply(x, 200, JSONObject())
                    }
                    "GET" -> reply(x, 200, store.backups[backup]?.getJSONObject("cipher") ?: return refuse(404, "This cloud backup no longer exists."))
                    "DELETE" -> { store.backups.remove(backup) ?: return refuse(404, "This cloud backup no longer exists."); reply(x, 200, JSONObject()) }
                    else -> refuse(405, "Unknown request.")
                }
            }
            else -> refuse(404, "Unknown request.")
        }
    }

    private fun validRecord(r: JSONObject) = r.optString("id").matches(ID) && r.optString("kind").matches(Regex("[a-z_]{1,40}")) &&
        r.opt("base").let { it is Int || it is Long } && r.getLong("base") >= 0 && r.optString("mutation").isNotEmpty() &&
        r.optJSONObject("cipher")?.toString()?.length?.let { it <= 12_000 } == true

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

    private fun keyId(store: Store) = "k-" + digest(b64(store.key))

    private fun store(email: String): Store {
        val account = accounts.first { it.getString("email").equals(email, true) }
        return data.getOrPut(account.getString("accountId")) { Store(account.optJSONObject("vault")) }
    }

    // The website side: what a signed-in browser (or the developer) does on launcher.example.

    /** Approves the TV sign-in showing [code] for the account [email]; false when no such code waits. */
    fun approveLink(code: String, email: String): Boolean {
        val link = links.values.firstOrNull { it.getString("code") == code && !it.has("reply") } ?: return false
        val account = accounts.first { it.getString("email").equals(email, true) }
        val reply = signIn(account, link.getString("device"))
        if (reply == null) link.put("error", "This account is signed in on three devices. Sign out on one first.") else link.put("reply", reply)
        return true
    }

    /** The keyId of the account's vault, as the website shows it. */
    fun vaultKeyId(email: String): String = synchronized(store(email)) { keyId(store(email)) }

    /** The public key a device of the account registered (device-key), or null. */
    fun devicePublicKey(email: String, deviceId: String): String? = store(email).let { synchronized(it) { it.devices[deviceId]?.optString("publicKey") } }

    /** Stores the envelope that approves a device in a private vault (device-key then hands it out). */
    fun approveDevice(email: String, deviceId: String, envelope: JSONObject) = store(email).let { synchronized(it) { it.devices.getOrPut(deviceId) { JSONObject() }.put("envelope", envelope) } }

    /** Stores the password config the website made for a private vault. */
    fun setPassword(email: String, config: JSONObject) = store(email).let { synchronized(it) { it.password = config } }

    /** A browser asks a device to share the vault key; returns the request id. */
    fun requestBrowser(email: String, publicKey: String): String = store(email).let { store ->
        synchronized(store) { UUID.randomUUID().toString().also { store.browsers[it] = JSONObject().put("id", it).put("keyId", keyId(store)).put("publicKey", publicKey) } }
    }

    /** The envelope a device sent for a browser request, or null while unanswered. */
    fun browserEnvelope(email: String, request: String): JSONObject? = store(email).let { synchronized(it) { it.browsers[request]?.optJSONObject("envelope") } }

    /** The developer's private key (PKCS#8) for opening offers, and posting a reply to a grant (the next revision). */
    fun developerKey(): ByteArray = developer.private.encoded

    fun supportGrant(email: String, id: String): JSONObject? = store(email).let { synchronized(it) { it.grants[id]?.let { g -> JSONObject(g.toString()) } } }

    fun supportReply(email: String, id: String, reply: JSONObject) = store(email).let {
        synchronized(it) { it.grants.getValue(id).let { g -> g.put("reply", reply).put("revision", g.getLong("revision") + 1) } }
    }

    /** What the service holds for the account: record and backup counts. */
    fun records(email: String): Int = store(email).let { synchronized(it) { it.records.size } }

    fun backups(email: String): Int = store(email).let { synchronized(it) { it.backups.size } }

    protected fun reply(x: HttpExchange, status: Int, body: JSONObject) =
        ProviderServer.send(x, status, "application/json", body.toString().toByteArray())

    private fun token() = b64(ByteArray(32).also(SecureRandom()::nextBytes))

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun digest(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).take(12).joinToString("") { "%02x".format(it) }

    companion object {
        private val ID = Regex("[A-Za-z0-9_-]{8,100}")
        private val B64 = Regex("[A-Za-z0-9_-]+")

        /** Serves the stand-in on its own at https://cloud-service.example (resolved through stubs/hosts). */
        @JvmStatic
        fun main(args: Array<String>) {
            ServiceHost.start("cloud-service.example" to CloudService(File(args.getOrElse(0) { "stubs/servers/cloud/accounts.json" })))
            println("Account and cloud stand-in on https://cloud-service.example (accounts: stubs/servers/cloud/accounts.json)")
            Thread.currentThread().join()
        }
    }
}
