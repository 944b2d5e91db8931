/*
 * Routes the library's log lines to a pluggable ConnLog that is chosen again on every call. When
 * there is no configuration, or it holds no delegate, lines go to a shared IKLog-based default.
 * Each static helper tags the line with an android.util.Log priority and passes it on. The default
 * joins any exception's stack trace onto the message before writing it.
 */
package com.wellara.luban.comm.conn.core.util;

import android.util.Log;

import com.meelive.ingkee.logger.IKLog;
import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.ConnectionConfiguration;

/**
 * The library's log. The static methods go to the configured delegate (ConnectionConfiguration.logDelegate),
 * or to DefaultDelegate before one is configured.
 */
public abstract class ConnLog {
    private static final ConnLog DEFAULT = new DefaultDelegate();

    /**
     * @param priority one of android.util.Log's priorities
     */
    public abstract void log(int priority, String tag, String msg, Throwable tr);

    /**
     * Looked up on each log call, so a delegate configured later takes effect from the next line
     * with no reset.
     */
    private static ConnLog delegate() {
        ConnectionConfiguration config = ConfigurationManager.getConfig();
        ConnLog delegate = config == null ? null : config.getLogDelegate();
        return delegate == null ? DEFAULT : delegate;
    }

    public static void d(String tag, String msg) {
        delegate().log(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        delegate().log(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        delegate().log(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        delegate().log(Log.ERROR, tag, msg, tr);
    }

    /**
     * Writes through IKLog.
     */
    public static class DefaultDelegate extends ConnLog {
        @Override
        public void log(int priority, String tag, String msg, Throwable tr) {
            // For example, msg "send failed" with an exception becomes "send failed", then a
            // newline, then the exception's trace text.
            String text = tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr);
            switch (priority) {
                case Log.DEBUG:
                    IKLog.d(tag, "%s", text);
                    break;
                case Log.INFO:
                    IKLog.i(tag, "%s", text);
                    break;
                case Log.WARN:
                    IKLog.w(tag, "%s", text);
                    break;
                // Any priority other than DEBUG, INFO and WARN, such as ERROR or VERBOSE, is
                // logged as an error.
                default:
                    IKLog.e(tag, "%s", text);
            }
        }
    }
}
