package com.wellara.inke_location;

import com.meelive.ingkee.logger.IKLog;

/**
 * The location plugin's log lines, written through IKLog under the plugin's tag.
 */
final class IKLocationPluginLog {
    private IKLocationPluginLog() {
    }

    static void i(String message) {
        IKLog.i(InkeLocationPlugin.TAG, message);
    }

    static void e(String message) {
        IKLog.e(InkeLocationPlugin.TAG, message);
    }
}
