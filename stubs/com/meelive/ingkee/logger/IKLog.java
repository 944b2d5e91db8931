// Stand-in for the Inke logger SDK (not served): lines go to Android's log and, after init, to a file
// under the configured log path, at or above the configured level.
package com.meelive.ingkee.logger;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meelive.ingkee.logger.config.IKLogConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class IKLog {
    private static final String DEFAULT_TAG = "IKLog";
    private static volatile IKLogConfig config;
    private static volatile File logFile;

    private IKLog() {
    }

    public static synchronized void init(Context context, IKLogConfig logConfig, Object unused) {
        String dir = TextUtils.isEmpty(logConfig.logPath) ? context.getFilesDir() + "/log" : logConfig.logPath;
        new File(dir).mkdirs();
        logFile = new File(dir, logConfig.namePreFix + ".log");
        config = logConfig;
    }

    public static IKLogConfig getLoggerConfig() {
        return config;
    }

    public static void v(String msg) {
        write(Log.VERBOSE, DEFAULT_TAG, msg);
    }

    public static void v(String tag, String format, Object... args) {
        write(Log.VERBOSE, tag, format(format, args));
    }

    public static void d(String msg) {
        write(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void d(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format(format, args));
    }

    public static void i(String msg) {
        write(Log.INFO, DEFAULT_TAG, msg);
    }

    public static void i(String tag, String format, Object... args) {
        write(Log.INFO, tag, format(format, args));
    }

    public static void w(String msg) {
        write(Log.WARN, DEFAULT_TAG, msg);
    }

    public static void w(String tag, String format, Object... args) {
        write(Log.WARN, tag, format(format, args));
    }

    public static void e(String msg) {
        write(Log.ERROR, DEFAULT_TAG, msg);
    }

    public static void e(String tag, String format, Object... args) {
        write(Log.ERROR, tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        Throwable thrown = args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        String text;
        try {
            text = String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            text = format;
        }
        return thrown == null ? text : text + '\n' + Log.getStackTraceString(thrown);
    }

    private static void write(int level, String tag, String msg) {
        IKLogConfig current = config;
        if (current != null && level < current.logLevel) {
            return;
        }
        if (current == null || current.showLog) {
            Log.println(level, tag, String.valueOf(msg));
        }
        File file = logFile;
        if (current == null || file == null) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + ' ' + "VDIWE".charAt(Math.max(0, level - Log.VERBOSE)) + '/' + tag + ": " + msg + '\n';
        synchronized (IKLog.class) {
            if (file.length() + line.length() > current.maxLogSize) {
                file.delete();
            }
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(line);
            } catch (IOException ignored) {
                // The file is the logger's copy; Android's log has the line already.
            }
        }
    }
}
