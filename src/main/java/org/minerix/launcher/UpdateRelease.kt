/*
 * Describes one available app update and builds it from a feed envelope. parse passes the
 * envelope's signed token to a verifier, then accepts only claims with the expected purpose,
 * issuer, audience and channel, bounded version and size, a download URL tied to that version, and
 * lowercase hex hashes. newerThan then decides whether the release suits an installed version and
 * device SDK.
 */
package org.minerix.launcher

import java.net.URI
import org.json.JSONObject

data class UpdateRelease(
    val code: Long,
    val name: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val certificate: String,
    val minSdk: Int,
    val notes: String,
) {
  /**
   * True only if code is strictly greater than installed and the device meets minSdk; for example,
   * code 12, installed 11, minSdk 28 and sdk 27 give false.
   */
  fun newerThan(installed: Long, sdk: Int): Boolean {
    return code > installed && minSdk <= sdk
  }

  companion object {
    const val FEED = "https://updates-host.example/updates/latest.json"
    /**
     * Largest accepted APK size in bytes, 25 × 1024 × 1024.
     */
    const val MAX_APK = 26_214_400L

    fun parse(
        envelope: JSONObject,
        verify: (String) -> JSONObject? = Membership::claims,
    ): UpdateRelease {
      val token = envelope.getString("signed")
      require(token.length <= 24_000)
      // A null from verify means rejection and throws IllegalStateException, while the require
      // checks throw IllegalArgumentException.
      val claims =
          verify(token) ?: throw IllegalStateException("Update information could not be verified.")
      require(
          claims.getString("purpose") == "minerix-update-v1" &&
              claims.getString("iss") == "https://updates-host.example" &&
              claims.getString("aud") == "org.minerix.launcher" &&
              claims.getString("channel") == "preview"
      )
      val code = claims.getLong("versionCode")
      val name = claims.getString("versionName")
      val size = claims.getLong("size")
      val url = claims.getString("apkUrl")
      val uri = URI(url)
      require(
          code in 1L..2_147_483_647L &&
              Regex("[0-9A-Za-z.+_-]{1,40}").matches(name) &&
              size in 1..MAX_APK
      )
      // The download must come from the expected HTTPS host with no extra URI parts.
      require(
          uri.scheme == "https" &&
              uri.host == "updates-host.example" &&
              (uri.port == -1 || uri.port == 443) &&
              uri.rawUserInfo == null &&
              uri.rawQuery == null &&
              uri.rawFragment == null
      )
      // The path must repeat the claimed name and code, so name 1.2 with code 12 needs
      // /downloads/MineRix-1.2-12.apk.
      require(uri.rawPath == "/downloads/MineRix-$name-$code.apk")
      val apkHash = claims.getString("sha256")
      val certificate = claims.getString("certificateSha256")
      require(
          Regex("[a-f0-9]{64}").matches(apkHash) &&
              Regex("[a-f0-9]{64}").matches(certificate)
      )
      val sdk = claims.getInt("minSdk")
      require(sdk in 28..100)
      // Notes are optional and are cut to at most 1500 characters.
      val notes = claims.optString("notes").take(1500)
      return UpdateRelease(code, name, url, size, apkHash, certificate, sdk, notes)
    }
  }
}
