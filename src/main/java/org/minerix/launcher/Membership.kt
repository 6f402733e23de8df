/*
 * The Premium gate and the client of the MineRix account service. allows answers from the
 * membership the account service last reported, kept by MembershipStore: signed in, premium true,
 * not past its expires time and, when the service lists features, listing the feature's key.
 * require does the same and, when refused, opens AccountActivity naming the feature. refreshAsync
 * asks the service for the current status in the background, at most once a minute. claims
 * verifies a signed token (ES256 JWS with a publisher key the app holds) and returns its claims, or
 * null. The account service is reached like the cloud API (CloudNetwork), under
 * https://cloud-service.example/api/account/: sign-in, link and link/poll (TV sign-in with a code
 * approved on launcher.example), status and sign-out.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.Executors
import org.json.JSONObject

object Membership {
    /** Publisher verification keys by JWS kid (X.509 EC P-256, base64url); no other signer is trusted. */
    private val publishers = mapOf(
        "publisher-1" to "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEXdxAADuS2pxYUV2v6xaf4PrUBSDslketA-v8eq9i9Sfm8I165Wh_tiK4z0nIJtXQ0UWfKDbdLsYdQHQW71g9Xw",
    )
    private val id = Regex("[A-Za-z0-9_-]{1,100}")
    private val worker = Executors.newSingleThreadExecutor()
    @Volatile private var refreshed = 0L

    /** Whether a reported status is an active Premium membership or trial at this moment. */
    internal fun premium(status: JSONObject?): Boolean {
        if (status == null || status.optString("accountId").isEmpty() || status.opt("premium") != true) return false
        val expires = status.optLong("expires")
        return expires <= 0 || expires * 1000 > System.currentTimeMillis()
    }

    fun allows(context: Context, feature: PremiumFeature): Boolean {
        val saved = MembershipStore(context).load()
        val status = saved.optJSONObject("status")
        if (saved.optString("token").isEmpty() || !premium(status)) return false
        val features = status!!.optJSONArray("features") ?: return true
        return (0 until features.length()).any { features.optString(it) == feature.key }
    }

    fun require(activity: Activity, feature: PremiumFeature): Boolean {
        if (allows(activity, feature)) return true
        activity.startActivity(Intent(activity, AccountActivity::class.java).putExtra("feature", feature.title))
        return false
    }

    fun refreshAsync(context: Context) {
        val now = SystemClock.elapsedRealtime()
        if (refreshed != 0L && now - refreshed < 60_000) return
        refreshed = now
        val app = context.applicationContext
        worker.execute { runCatching { refresh(app) } }
    }

    /**
     * Blocking. Stores the status the service reports for the current sign-in. A 401 means the
     * service no longer knows this sign-in (signed out elsewhere or the device removed), so the
     * local sign-in ends too.
     */
    internal fun refresh(context: Context) {
        val store = MembershipStore(context)
        val token = store.load().optString("token").ifEmpty { return }
        refreshed = SystemClock.elapsedRealtime()
        val status = try {
            request(context, "status", null, token)
        } catch (failure: CloudFailure) {
            if (failure.status == 401) store.clear(token)
            throw failure
        }
        store.status(token, status)
    }

    internal fun signIn(context: Context, email: String, password: CharArray) {
        require(email.trim().matches(Regex("[^\\s@]{1,64}@[^\\s@]{1,190}"))) { "Enter the email address of your MineRix account." }
        require(password.isNotEmpty()) { "Enter your MineRix password." }
        keep(context, request(context, "sign-in", device(context).put("email", email.trim()).put("password", String(password))))
    }

    /** Starts a TV sign-in: {request, code, expires (seconds), interval (seconds)}. */
    internal fun link(context: Context): JSONObject = request(context, "link", device(context)).also {
        require(it.getString("request").matches(id) && it.getString("code").matches(Regex("[A-Z0-9-]{4,16}"))) { "The account service sent an invalid sign-in code." }
    }

    /** Whether the code was approved; the sign-in is then stored. */
    internal fun linked(context: Context, request: String): Boolean {
        val reply = request(context, "link/poll", JSONObject().put("request", request))
        if (reply.optBoolean("pending")) return false
        keep(context, reply)
        return true
    }

    /** Ends the sign-in here; the service is told when it can be reached. Local data stays. */
    internal fun signOut(context: Context) {
        val store = MembershipStore(context)
        val token = store.load().optString("token")
        if (token.isNotEmpty()) runCatching { request(context, "sign-out", JSONObject(), token) }
        store.clear()
    }

    private fun device(context: Context) = JSONObject().put("device", DeviceIdentity.value(context))
        .put("name", "MineRix · ${Build.MODEL.orEmpty().take(30)}")
        .put("form", if (DeviceForm.television(context)) "tv" else "phone")

    /** Stores {token, deviceId, status} from a sign-in reply; the token must be fit for a header. */
    private fun keep(context: Context, reply: JSONObject) {
        val token = reply.optString("token")
        val status = reply.optJSONObject("status")
        val deviceId = reply.optString("deviceId").ifEmpty { DeviceIdentity.value(context) }
        require(token.length in 16..4096 && token.all { it in '!'..'~' } && status != null &&
            status.optString("accountId").matches(id) && deviceId.matches(id)) { "The account service sent an invalid sign-in." }
        MembershipStore(context).save(JSONObject().put("token", token).put("deviceId", deviceId).put("status", status))
        refreshed = SystemClock.elapsedRealtime()
    }

    /** GET without data, POST with it; a non-2xx status becomes a CloudFailure with the service's error text. */
    private fun request(context: Context, path: String, data: JSONObject?, token: String = ""): JSONObject {
        val connection = URL("https://cloud-service.example/api/account/$path").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = false
            connection.requestMethod = if (data == null) "GET" else "POST"
            if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-MineRix-Device", DeviceIdentity.value(context))
            if (data != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(data.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(4096)
                while (true) {
                    val count = input.read(buffer); if (count < 0) break
                    output.write(buffer, 0, count)
                    if (output.size() > 65_536) throw CloudFailure(413, "Account response too large.")
                }
                String(output.toByteArray(), Charsets.UTF_8)
            }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (status !in 200..299) throw CloudFailure(status, json.optString("error", "The account service is unavailable. Try again later."))
            return json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * header.payload.signature, each base64url without padding; the header names alg ES256 and a
     * known kid, and the signature is the 64-byte r||s of ECDSA P-256 with SHA-256 over
     * "header.payload". Any other form, an unknown key or a bad signature gives null.
     */
    fun claims(token: String): JSONObject? = runCatching {
        val parts = token.split('.')
        require(token.length <= 24_000 && parts.size == 3)
        val header = JSONObject(String(CloudCrypto.bytes(parts[0]), Charsets.UTF_8))
        require(header.getString("alg") == "ES256")
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(CloudCrypto.bytes(publishers.getValue(header.getString("kid")))))
        val raw = CloudCrypto.bytes(parts[2])
        require(raw.size == 64)
        // JCA wants the signature DER-encoded: SEQUENCE { INTEGER r, INTEGER s }.
        val body = listOf(raw.copyOfRange(0, 32), raw.copyOfRange(32, 64)).flatMap {
            val value = BigInteger(1, it).toByteArray()
            listOf(2.toByte(), value.size.toByte()) + value.toList()
        }
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(key)
        verifier.update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
        require(verifier.verify((listOf(0x30.toByte(), body.size.toByte()) + body).toByteArray()))
        JSONObject(String(CloudCrypto.bytes(parts[1]), Charsets.UTF_8))
    }.getOrNull()
}
