// Stand-in for fluwx's FluwxRequestHandler (WeChat SDK, not served): keeps the last intent it was handed.
package com.jarvan.fluwx.handlers;

import android.content.Intent;

public final class FluwxRequestHandler {
    public static Intent intent;

    private FluwxRequestHandler() {
    }

    public static void handleRequestInfoFromIntent(Intent intent) {
        FluwxRequestHandler.intent = intent;
    }
}
