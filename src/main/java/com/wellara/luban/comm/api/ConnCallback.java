package com.wellara.luban.comm.api;

import org.json.JSONObject;

/**
 * The result of a Msg sent through SendEx: the reply's rescode (0 is success) or a local error code.
 */
public interface ConnCallback {
    void onResponse(int code, String msg, JSONObject data);
}
