// Stand-in for the Inke logger SDK's configuration (not served): where and what the logger writes.
package com.meelive.ingkee.logger.config;

import android.util.Log;

public class IKLogConfig {
    public String bizName = "";
    public String cachePath;
    public String logPath;
    public int logLevel = Log.VERBOSE;
    public String namePreFix = "log";
    public boolean showLog = true;
    public int maxLogSize = 10 * 1024 * 1024;
}
