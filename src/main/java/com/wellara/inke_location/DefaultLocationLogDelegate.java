package com.wellara.inke_location;

import com.meelive.ingkee.location.IKLocationLogDelegate;

/**
 * Sends the location SDK's log lines to the plugin's log.
 */
public class DefaultLocationLogDelegate implements IKLocationLogDelegate {
    @Override
    public void i(String message) {
        IKLocationPluginLog.i(message);
    }

    @Override
    public void e(String message) {
        IKLocationPluginLog.e(message);
    }
}
