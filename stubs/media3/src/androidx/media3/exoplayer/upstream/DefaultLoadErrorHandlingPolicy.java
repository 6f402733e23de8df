/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): media3's default retry rules.
 * Parse errors, missing files and out-of-range reads are final; other errors retry after
 * (errorCount - 1) seconds, at most 5; three failed attempts are tolerated unless set otherwise.
 */
package androidx.media3.exoplayer.upstream;

import androidx.media3.common.C;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSourceException;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {
    public static final int DEFAULT_MIN_LOADABLE_RETRY_COUNT = 3;

    private final int minimumLoadableRetryCount;

    public DefaultLoadErrorHandlingPolicy() { this(DEFAULT_MIN_LOADABLE_RETRY_COUNT); }

    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) { this.minimumLoadableRetryCount = minimumLoadableRetryCount; }

    @Override public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        IOException exception = loadErrorInfo.exception;
        if (exception instanceof ParserException || exception instanceof FileNotFoundException) return C.TIME_UNSET;
        for (Throwable cause = exception; cause != null; cause = cause.getCause())
            if (cause instanceof DataSourceException
                && ((DataSourceException) cause).reason == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) return C.TIME_UNSET;
        return Math.min((loadErrorInfo.errorCount - 1) * 1000L, 5000L);
    }

    @Override public int getMinimumLoadableRetryCount(int dataType) { return minimumLoadableRetryCount; }
}
