/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): media3's log level switch. The
 * stand-in's own warnings go to android.util.Log while the level lets them.
 */
package androidx.media3.common.util;

public final class Log {
    public static final int LOG_LEVEL_ALL = 0;
    public static final int LOG_LEVEL_INFO = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_ERROR = 3;
    public static final int LOG_LEVEL_OFF = Integer.MAX_VALUE;

    private static volatile int level = LOG_LEVEL_ALL;

    public static void setLogLevel(int logLevel) { level = logLevel; }

    public static int getLogLevel() { return level; }

    public static void w(String tag, String message) {
        if (level <= LOG_LEVEL_WARNING) android.util.Log.w(tag, message);
    }

    private Log() {}
}
