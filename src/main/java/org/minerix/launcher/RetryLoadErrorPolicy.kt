/*
 * Configures ExoPlayer retries: the retry count has no cap, so the delay returned here alone
 * decides whether a failed load is tried again.
 */
package org.minerix.launcher

import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import kotlin.math.min

/** Treats 401/403/404/410 responses as fatal and retries every other load failure indefinitely. */
@UnstableApi
class RetryLoadErrorPolicy : DefaultLoadErrorHandlingPolicy() {
    /**
     * With no count limit, retries end only when getRetryDelayMsFor returns TIME_UNSET.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int): Int = Int.MAX_VALUE
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        // Walks the whole cause chain, so a response-code exception wrapped inside another
        // exception is still found.
        val terminal = generateSequence<Throwable>(loadErrorInfo.exception) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .any { it.responseCode in listOf(401, 403, 404, 410) }
        // The delay grows by 500 ms per error and caps at 2 s. The third error waits 1500 ms, and
        // the fifth and later errors wait 2000 ms.
        return if (terminal) C.TIME_UNSET else min(2_000L, loadErrorInfo.errorCount * 500L)
    }
}
