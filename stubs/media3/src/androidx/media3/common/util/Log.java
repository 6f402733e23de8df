/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): media3's log level switch. The
 * stand-in writes no log, so there is nothing to switch.
 */
package androidx.media3.common.util;

public final class Log {
    public static final int LOG_LEVEL_ALL = 0;
    public static final int LOG_LEVEL_OFF = Integer.MAX_VALUE;

    public static void setLogLevel(int logLevel) {}

    private Log() {}
}
