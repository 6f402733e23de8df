/*
 * Turns a refresh failure into text for the user. Only a `ProviderFailure` whose message exactly
 * matches one of the allowed strings is passed through unchanged.
 */
package org.minerix.launcher

object CombinedProviderErrors {
    private val allowed = setOf(
        "Access denied. Check your provider login and subscription.",
        "Access denied. Check your provider account in Settings.",
        "The server's secure connection could not be verified. Check its HTTPS address.",
        "The server redirected this request. Enter its final server address in setup.",
        "The catalog server redirected the request. Check its final address in Settings.",
        "Could not reach the provider. Check your connection and server address, then retry.",
        "The provider is unavailable. Try again shortly.",
        "The catalog is temporarily unavailable. Use Retry to try again."
    )

    /**
     * Another exception type, a null message or any difference in wording falls back to the
     * generic Settings hint.
     */
    fun message(error: Exception): String = (error as? ProviderFailure)?.message?.takeIf { it in allowed }
        ?: "Could not refresh this provider. Check its address and account in Settings."
}
