package com.wellara.luban.comm.push;

import android.content.Context;

import org.json.JSONObject;

/**
 * Receives each push message once, on the main thread; channelType as PushLog lists them.
 */
public interface PushListener {
    void onReceive(Context context, int channelType, JSONObject msg);
}
