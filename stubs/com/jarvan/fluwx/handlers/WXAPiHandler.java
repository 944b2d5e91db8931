// Stand-in for fluwx's WXAPiHandler (WeChat sign-in SDK, not served): keeps the app id and context it was set up with.
package com.jarvan.fluwx.handlers;

import android.content.Context;

public final class WXAPiHandler {
    public static String appId;
    public static Context context;

    private WXAPiHandler() {
    }

    public static void setupWxApi(String appId, Context context) {
        WXAPiHandler.appId = appId;
        WXAPiHandler.context = context;
    }
}
