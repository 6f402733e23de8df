/*
 * Stand-in for the MineRix update host (https://updates-host.example), which can't be had here. On start it
 * builds a real release package: aapt makes an APK from stubs/servers/updates/AndroidManifest.xml (the app's
 * package with a higher versionCode), which is then signed with APK Signature Scheme v2 by the stand-in
 * release key stubs/servers/updates/release.p12 (alias "release", password "changeit"). It serves
 *   GET /updates/latest.json                          {"signed": token}: the release claims (purpose, issuer,
 *                                                     audience, preview channel, version, size, apkUrl, SHA-256
 *                                                     of the package and of its signing certificate, minSdk,
 *                                                     notes) signed by the stand-in Publisher
 *   GET /downloads/MineRix-<versionName>-<versionCode>.apk   that package
 * Served through ServiceHost under updates-host.example. Start on its own (as root, for port 443):
 *   MAVEN_OPTS=-Djdk.net.hosts.file=stubs/hosts mvn -q test-compile exec:java -Dexec.mainClass=org.minerix.standin.UpdateHost
 */
package org.minerix.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate
import org.json.JSONObject

open class UpdateHost(data: File = File("stubs/servers/updates"), private val notes: String = "Faster channel switching.") : HttpHandler {
    private val manifest = File(data, "AndroidManifest.xml").readText()
    val versionCode = attribute("versionCode").toLong()
    val versionName = attribute("versionName")
    private val minSdk = attribute("minSdkVersion").toInt()
    private val store = KeyStore.getInstance("PKCS12").apply { File(data, "release.p12").inputStream().use { load(it, PASSWORD) } }
    /** The release key's certificate (DER): the signer of the package, as installed copies of the app carry it. */
    val certificate: ByteArray = (store.getCertificate("release") as X509Certificate).encoded
    /** The signed package. */
    val apk: ByteArray = signed(build(File(data, "AndroidManifest.xml")), store.getKey("release", PASSWORD) as PrivateKey, certificate)
    val path = "/downloads/MineRix-$versionName-$versionCode.apk"

    private fun attribute(name: String) = checkNotNull(Regex("android:$name=\"([^\"]+)\"").find(manifest)) { "No $name in the manifest" }.groupValues[1]

    /** The package as this host sends it. */
    protected open fun served(): ByteArray = apk

    override fun handle(x: HttpExchange) {
        when (x.requestURI.path) {
            "/updates/latest.json" -> ProviderServer.send(x, 200, "application/json", JSONObject().put("signed", Publisher.sign(JSONObject()
                .put("purpose", "minerix-update-v1").put("iss", "https://updates-host.example").put("aud", "org.minerix.launcher")
                .put("channel", "preview").put("versionCode", versionCode).put("versionName", versionName).put("size", apk.size)
                .put("apkUrl", "https://updates-host.example$path").put("sha256", hex(sha256(apk))).put("certificateSha256", hex(sha256(certificate)))
                .put("minSdk", minSdk).put("notes", notes))).toString().toByteArray())
            path -> ProviderServer.send(x, 200, "application/vnd.android.package-archive", served())
            else -> ProviderServer.send(x, 404, "text/plain", "not found".toByteArray())
        }
    }

    companion object {
        private val PASSWORD = "changeit".toCharArray()
        private const val CHUNK = 1 shl 20

        @JvmStatic
        fun main(args: Array<String>) {
            val host = UpdateHost()
            ServiceHost.start("updates-host.example" to host)
            println("Update stand-in on https://updates-host.example: MineRix ${host.versionName} (${host.versionCode}), ${host.apk.size} bytes")
            Thread.currentThread().join()
        }

        fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        /** aapt's package of the manifest alone (binary AndroidManifest.xml in a zip). */
        private fun build(manifest: File): ByteArray {
            val folder = Files.createTempDirectory("update-host").toFile()
            try {
                val out = File(folder, "unsigned.apk")
                val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.absolutePath,
                    "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.absolutePath).redirectErrorStream(true).start()
                val log = aapt.inputStream.readBytes().decodeToString()
                check(aapt.waitFor() == 0 && out.isFile) { "aapt failed: $log" }
                return out.readBytes()
            } finally {
                folder.deleteRecursively()
            }
        }

        /**
         * Signs a zip with APK Signature Scheme v2 (RSASSA-PKCS1-v1_5 with SHA-256): an APK Signing Block
         * holding the chunked SHA-256 digest of the contents, the certificate and the signature over them is
         * put before the central directory, whose offset in the end record moves on by the block's size.
         */
        private fun signed(zip: ByteArray, key: PrivateKey, certificate: ByteArray): ByteArray {
            val end = (zip.size - 22 downTo 0).first { le(zip, it) == 0x06054b50L }
            val directory = le(zip, end + 16).toInt()
            val digest = chunked(listOf(zip.copyOfRange(0, directory), zip.copyOfRange(directory, end), zip.copyOfRange(end, zip.size)))
            val algorithm = u32(0x0103)
            val data = lp(lp(algorithm + lp(digest))) + lp(lp(certificate)) + lp(ByteArray(0))
            val signature = Signature.getInstance("SHA256withRSA").run { initSign(key); update(data); sign() }
            val publicKey = java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(certificate.inputStream()).publicKey.encoded
            val signer = lp(data) + lp(lp(algorithm + lp(signature))) + lp(publicKey)
            val value = lp(lp(signer))
            val pair = u64(4L + value.size) + u32(0x7109871a) + value
            val size = pair.size + 8L + 16
            val block = u64(size) + pair + u64(size) + "APK Sig Block 42".toByteArray()
            val record = zip.copyOfRange(end, zip.size)
            ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN).putInt(16, directory + block.size)
            return zip.copyOfRange(0, directory) + block + zip.copyOfRange(directory, end) + record
        }

        /** The v2 content digest: SHA-256 over 0x5a, the chunk count and each 1 MiB chunk's SHA-256 over 0xa5, its length and bytes. */
        private fun chunked(sections: List<ByteArray>): ByteArray {
            val chunks = ByteArrayOutputStream()
            var count = 0
            for (section in sections) for (at in section.indices step CHUNK) {
                val piece = section.copyOfRange(at, minOf(section.size, at + CHUNK))
                chunks.write(MessageDigest.getInstance("SHA-256").run { update(0xa5.toByte()); update(u32(piece.size)); update(piece); digest() })
                count++
            }
            return MessageDigest.getInstance("SHA-256").run { update(0x5a.toByte()); update(u32(count)); update(chunks.toByteArray()); digest() }
        }

        private fun le(bytes: ByteArray, at: Int) = ByteBuffer.wrap(bytes, at, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
        private fun u32(value: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
        private fun u64(value: Long): ByteArray = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array()
        private fun lp(bytes: ByteArray) = u32(bytes.size) + bytes
    }
}
