/*
 * Fetches a small JSON release description, downloads the package it names into the app cache, and
 * accepts the package only after size, SHA-256, package and signer checks against the installed
 * app. check parses the feed into an UpdateRelease, which download then takes. download writes to
 * download.part and renames it to ready.apk only after validate passes, and it reuses an existing
 * ready.apk that still validates. A volatile cancellation flag and the current connection let
 * cancel, called from another thread, stop either request; nothing clears the flag, so every later
 * connect fails.
 */
package org.minerix.launcher

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class UpdateClient(private val context: Context) {
    companion object {
        fun installedCode(c: Context): Long =
            c.packageManager.getPackageInfo(c.packageName, 0).longVersionCode
        fun installedName(c: Context): String =
            c.packageManager.getPackageInfo(c.packageName, 0).versionName.orEmpty()
        /**
         * Writes two lowercase hex digits per byte, so the bytes 0x0A, 0xFF become "0a" "ff";
         * digests are compared against release strings in this form.
         */
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }

    @Volatile private var cancelled = false
    @Volatile private var connection: HttpURLConnection? = null

    /**
     * Disconnecting makes a read that is blocked in check or download throw, and the flag stops
     * the loop at its next pass.
     */
    fun cancel() { cancelled = true; connection?.disconnect() }

    /**
     * Redirects are not followed, so only the given address is contacted, and identity encoding
     * keeps the byte counts comparable with Content-Length and the release size.
     */
    private fun connect(address: String): HttpURLConnection {
        check(!cancelled) { "Check failed." }
        val http = URL(address).openConnection() as HttpURLConnection; connection = http
        http.connectTimeout = 10_000
        http.readTimeout = 15_000
        http.instanceFollowRedirects = false
        http.useCaches = false
        http.setRequestProperty("Accept-Encoding", "identity")
        return http
    }

    fun check(): UpdateRelease {
        val http = connect(UpdateRelease.FEED)
        try {
            check(http.responseCode == HttpURLConnection.HTTP_OK) { "Update service is unavailable. Try again later." }
            val bytes = http.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    check(!cancelled) { "Check failed." }
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Caps the feed body at 32768 bytes, failing before a larger chunk is
                    // buffered.
                    require(out.size() + count <= 32768)
                    out.write(buffer, 0, count)
                }
                out.toByteArray()
            }
            return UpdateRelease.parse(JSONObject(bytes.toString(Charsets.UTF_8)))
        } finally { http.disconnect(); connection = null }
    }

    fun download(release: UpdateRelease, progress: (Int) -> Unit): File {
        val directory = File(context.cacheDir, "app-update")
        check(directory.isDirectory || directory.mkdirs())
        val partial = File(directory, "download.part")
        val ready = File(directory, "ready.apk")
        // A leftover ready.apk is returned only if it still passes every validate check; otherwise
        // it is deleted and fetched again.
        if (ready.isFile && runCatching { validate(ready, release) }.isSuccess) return ready
        if (ready.exists()) check(ready.delete())
        // Require 8 MiB of headroom beyond the package size when free space is known.
        val available = directory.usableSpace
        // A usableSpace of 0 is treated as unknown. For example, a 20 MiB package needs at least
        // 28 MiB free.
        check(available <= 0L || available >= release.size + 8L * 1024 * 1024) { "Not enough free storage for this update." }

        val http = connect(release.url)
        try {
            check(http.responseCode == HttpURLConnection.HTTP_OK) { "The update could not be downloaded. Try again later." }
            val advertised = http.getHeaderFieldLong("Content-Length", -1L)
            // A missing Content-Length is allowed, but an advertised length must equal the release
            // size.
            require(advertised == -1L || advertised == release.size)
            var copied = 0L
            var percent = -1
            http.inputStream.use { input ->
                FileOutputStream(partial).use { output ->
                    val buffer = ByteArray(16384)
                    while (true) {
                        check(!cancelled && !Thread.currentThread().isInterrupted) { "Check failed." }
                        val count = input.read(buffer)
                        if (count < 0) break
                        copied += count
                        // Bounds the download both by the release size and by a 25 MiB ceiling,
                        // the same limit the provider accepts.
                        require(copied <= release.size && copied <= 26_214_400L)
                        output.write(buffer, 0, count)
                        // With a size of 2,000,000, copying 16384 bytes gives 0, so progress fires
                        // only when the whole percent changes. The require above has already
                        // failed any byte when the size is 0, so the division is never by zero.
                        val next = ((copied * 100) / release.size).toInt()
                        if (next != percent) { percent = next; progress(next) }
                    }
                    // Flushes the data to disk before the partial file is hashed and renamed.
                    output.fd.sync()
                }
            }
            require(copied == release.size)
            validate(partial, release)
            // ready.apk appears only after validation; the finally block removes download.part on
            // any failure.
            check(partial.renameTo(ready))
        } finally { http.disconnect(); connection = null; if (partial.exists()) partial.delete() }
        return ready
    }

    fun validate(file: File, release: UpdateRelease) {
        // The release must also be newer than the installed version code and fit the device's SDK
        // level, so a ready.apk is rejected after updating.
        require(release.newerThan(installedCode(context), Build.VERSION.SDK_INT))
        require(file.length() == release.size)
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(16384)
            while (true) { val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count) }
        }
        require(hex(digest.digest()) == release.sha256) { "The update download could not be verified." }

        // Requests both the current and the legacy signature fields, so certificates can read
        // either.
        val flags = PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        val trusted = context.packageManager.getPackageInfo(context.packageName, flags)
        val candidate = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IllegalStateException("Invalid update package.")
        require(candidate.packageName == context.packageName && candidate.longVersionCode == release.code)
        require(candidate.applicationInfo?.minSdkVersion == release.minSdk)
        fun certificates(info: PackageInfo): Set<String> {
            // Uses the signingInfo signers when present and non-empty, otherwise the legacy
            // signatures, hashing each certificate with SHA-256.
            val signatures = info.signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() }
                ?: info.signatures.orEmpty()
            return signatures.map { signature ->
                hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()))
            }.toSet()
        }
        val actual = certificates(candidate)
        val current = certificates(trusted)
        // The package needs exactly one signer, the same one as the installed app, and it must
        // match the certificate named by the release.
        require(actual.size == 1 && actual == current && actual.single() == release.certificate) {
            "This update is not signed for this installation."
        }
    }
}
