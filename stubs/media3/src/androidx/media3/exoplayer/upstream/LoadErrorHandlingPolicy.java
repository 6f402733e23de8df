/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): decides whether and when a
 * failed load is retried. The stand-in player asks it after every failed playlist or segment load.
 */
package androidx.media3.exoplayer.upstream;

import java.io.IOException;

public interface LoadErrorHandlingPolicy {
    /** The delay before the next attempt, or C.TIME_UNSET to make the error final. */
    long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo);

    /** How many failed attempts are tolerated while playback waits for the load. */
    int getMinimumLoadableRetryCount(int dataType);

    final class LoadErrorInfo {
        /** One of the C.DATA_TYPE_* values (media3 carries it in a MediaLoadData). */
        public final int dataType;
        public final IOException exception;
        /** The number of failed attempts so far, including this one. */
        public final int errorCount;

        public LoadErrorInfo(int dataType, IOException exception, int errorCount) {
            this.dataType = dataType;
            this.exception = exception;
            this.errorCount = errorCount;
        }
    }
}
