/*
 * Builds the message shown when playback fails. describe flattens the exception's cause chain once
 * and reduces it to an HTTP status plus TLS and DNS flags. message then picks one sentence and
 * appends a code line. message can also be called directly with only a player error code, because
 * every other input has a default.
 */
package org.minerix.launcher

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Turns playback errors into user-facing messages with a KS- error code. */
object PlaybackProblem {
    fun describe(error: PlaybackException): String {
        val causes = buildList {
            var current: Throwable? = error
            // Stops after 16 links, or at a cause already collected (compared by identity), so a
            // cyclic cause chain cannot loop forever.
            while (size < 16 && current != null && none { it === current }) {
                add(current); current = current.cause
            }
        }
        // Uses the outermost response-code exception; the value is null when the chain holds no
        // HTTP status.
        val cause = causes.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.responseCode
        return message(
            error.errorCode,
            http = cause,
            tls = causes.any { it is SSLException },
            dns = causes.any { it is UnknownHostException },
        )
    }

    internal fun message(code: Int, http: Int? = null, tls: Boolean = false, dns: Boolean = false): String {
        // Branch order sets the priority. Any HTTP status wins over the TLS and DNS flags, and
        // those flags win over the player's error code.
        val text = when {
            http == 401 || http == 403 ->
                "The provider denied access to this stream. Check your subscription or try another source."

            http == 404 || http == 410 ->
                "The stream address is missing or no longer available. Refresh your library or try another source."

            http == 429 ->
                "The provider is receiving too many requests. Wait a little before retrying."

            http == 416 ->
                "The provider could not resume at this playback position. Try playing from the beginning or choose another source."

            // A null status is not in this range and falls through to the checks below.
            http in 500..599 ->
                "The provider's server could not serve this stream. Retry later or try another source."

            // Catches every other status, such as 400 or 302, so a non-null status always ends the
            // search before TLS and DNS are checked.
            http != null ->
                "The stream server rejected the playback request. Try another source or report the code below."

            tls ->
                "The stream's secure connection could not be verified. Check the device date and time or contact your provider."

            dns ->
                "The provider's server address could not be found. Check your internet connection and provider address."

            // Reached only when describe found no response-code exception, even if the player code
            // reports a bad HTTP status.
            code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                "The stream server returned an unsuccessful response. Try another source or report the code below."

            code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                "Could not connect to the stream server. Check your internet connection or retry later."

            code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                "The stream server took too long to respond. Retry or try another source."

            code == PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED ->
                "This stream uses an HTTP connection that is not permitted. Check this provider's HTTP setting."

            code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
                "The requested media file could not be found. Try another source."

            code == PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE ->
                "The server returned an unexpected type of content. Refresh your library or try another source."

            // Malformed and unsupported data get separate texts: one says the data is damaged, the
            // other that the format cannot be read.
            code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
                code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ->
                "The stream's file or playlist could not be read. It may be damaged. Try another source."

            code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ->
                "This stream uses a file or playlist format the current player cannot read. Try another source."

            code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                code == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ||
                code == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES ->
                "This device could not decode the stream's video or audio. Try another source or a lower-quality version."

            // Covers PlaybackException's DRM error-code range, so every DRM failure not matched
            // above shares this text.
            code in 6000..6999 ->
                "Playback protection or licence verification failed. Check provider access or try another source."

            else ->
                "Playback stopped unexpectedly. Retry or report the code below."
        }
        // Example: code 2004 with http 404 gives the missing-stream text, then a new line reading
        // "Code KS-2004 / HTTP 404". When http is null, the HTTP suffix is empty.
        return "$text\nCode KS-$code${http?.let { " / HTTP $it" }.orEmpty()}"
    }
}
