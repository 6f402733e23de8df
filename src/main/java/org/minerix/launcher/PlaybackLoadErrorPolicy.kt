/*
 * Retries media loads with no cap on attempts and a short growing delay, but gives up at once on
 * HTTP 401, 403, 404 or 410.
 */
package org.minerix.launcher

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

@OptIn(androidx.media3.common.util.UnstableApi::class)
internal class PlaybackLoadErrorPolicy : DefaultLoadErrorHandlingPolicy() {
    override fun getMinimumLoadableRetryCount(dataType: Int): Int = Int.MAX_VALUE
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        // Walks the exception and its causes until null, so a wrapped HTTP error still counts.
        val permanent = generateSequence<Throwable>(loadErrorInfo.exception) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .any { it.responseCode in listOf(401, 403, 404, 410) }
        return if (permanent) C.TIME_UNSET
        else if (super.getRetryDelayMsFor(loadErrorInfo) == C.TIME_UNSET) C.TIME_UNSET
        else minOf(2_000L, 500L * loadErrorInfo.errorCount.toLong())
    }
}
