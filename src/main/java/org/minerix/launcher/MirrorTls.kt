/*
 * The TLS side of Watch Together. server() gives this app's one self-signed identity: an EC P-256
 * key whose certificate the Android Keystore issues and keeps under a fixed alias, so the pin stays
 * the same across sessions and restarts. Where no Android Keystore exists (a JVM), the key and its
 * certificate are made here once per process. The pin is the SHA-256 of the certificate as
 * MirrorRules.digest gives it. client(pin) gives a socket factory that trusts exactly the server
 * certificate with that pin and no certificate authority.
 */
package org.minerix.launcher

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509ExtendedTrustManager
import javax.security.auth.x500.X500Principal

internal object MirrorTls {
    class Identity(val context: SSLContext, val pin: String)

    private const val ALIAS = "minerix.mirror.tls.v1"
    private const val NAME = "MineRix Watch Together"
    private const val YEAR = 365L * 24 * 3_600_000
    @Volatile private var identity: Identity? = null

    // True when this process serves with the identity whose pin this is.
    fun hosts(pin: String) = identity?.pin == pin

    @Synchronized fun server(): Identity = identity ?: run {
        val password = CloudCrypto.b64(CloudCrypto.randomKey()).toCharArray()
        // The Keystore signs the certificate of a key it generates, and keeps both.
        val store = runCatching { KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
            if (!containsAlias(ALIAS)) KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                    .setCertificateSubject(X500Principal("CN=$NAME")).setCertificateSerialNumber(BigInteger(63, SecureRandom()))
                    .setCertificateNotBefore(Date(System.currentTimeMillis() - YEAR / 365))
                    .setCertificateNotAfter(Date(System.currentTimeMillis() + 10 * YEAR)).build())
                generateKeyPair()
            }
            checkNotNull(getCertificate(ALIAS))
        } }.getOrElse { KeyStore.getInstance("PKCS12").apply {
            load(null, password)
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            setKeyEntry(ALIAS, keys.private, password, arrayOf(certificate(keys.public.encoded) { tbs ->
                Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(tbs); sign() }
            }))
        } }
        val chain = arrayOf(store.getCertificate(ALIAS) as X509Certificate)
        val key = store.getKey(ALIAS, password) as PrivateKey
        // Serves this one EC key whatever else the store holds.
        val manager = object : X509ExtendedKeyManager() {
            override fun chooseServerAlias(type: String?, issuers: Array<Principal>?, socket: Socket?) = ALIAS.takeIf { type == "EC" }
            override fun chooseEngineServerAlias(type: String?, issuers: Array<Principal>?, engine: SSLEngine?) = ALIAS.takeIf { type == "EC" }
            override fun getServerAliases(type: String?, issuers: Array<Principal>?) = if (type == "EC") arrayOf(ALIAS) else null
            override fun getCertificateChain(alias: String?) = chain.takeIf { alias == ALIAS }
            override fun getPrivateKey(alias: String?) = key.takeIf { alias == ALIAS }
            override fun chooseClientAlias(types: Array<String>?, issuers: Array<Principal>?, socket: Socket?): String? = null
            override fun getClientAliases(type: String?, issuers: Array<Principal>?): Array<String>? = null
        }
        Identity(SSLContext.getInstance("TLS").apply { init(arrayOf(manager), null, null) }, MirrorRules.digest(chain[0].encoded))
            .also { identity = it }
    }

    fun client(pin: String): SSLSocketFactory {
        // Only the pinned leaf matters: the peer's own certificate must hash to the pin.
        val trust = object : X509ExtendedTrustManager() {
            fun check(chain: Array<X509Certificate>?) {
                if (chain.isNullOrEmpty() || MirrorRules.digest(chain[0].encoded) != pin) throw CertificateException("This is not the invited TV.")
            }
            override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) = check(chain)
            override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) = check(chain)
            override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) = check(chain)
            override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) = throw CertificateException()
            override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) = throw CertificateException()
            override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) = throw CertificateException()
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        return SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), SecureRandom()) }.socketFactory
    }

    // A self-signed X.509 certificate in DER: serial, ecdsa-with-SHA256, CN=NAME as issuer and
    // subject, ten years of validity from yesterday, and the given public key.
    private fun certificate(publicKey: ByteArray, sign: (ByteArray) -> ByteArray): X509Certificate {
        val algorithm = der(0x30, byteArrayOf(6, 8, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 4, 3, 2))
        val name = der(0x30, der(0x31, der(0x30, byteArrayOf(6, 3, 0x55, 4, 3), der(0x0c, NAME.toByteArray()))))
        val time = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        val validity = der(0x30, der(0x17, time.format(Date(now - YEAR / 365)).toByteArray()), der(0x17, time.format(Date(now + 10 * YEAR)).toByteArray()))
        val tbs = der(0x30, der(2, BigInteger(63, SecureRandom()).toByteArray()), algorithm, name, validity, name, publicKey)
        val encoded = der(0x30, tbs, algorithm, der(3, byteArrayOf(0) + sign(tbs)))
        return CertificateFactory.getInstance("X.509").generateCertificate(encoded.inputStream()) as X509Certificate
    }

    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, part -> all + part }
        val size = BigInteger.valueOf(body.size.toLong()).toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        val length = if (body.size < 128) byteArrayOf(body.size.toByte()) else byteArrayOf((0x80 or size.size).toByte()) + size
        return byteArrayOf(tag.toByte()) + length + body
    }
}
