package com.wellara.luban.comm.conn.core.util.parser;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a reply's text: its "bus_buf" object if it has one, else the whole object.
 */
public final class BusbufJsonParser {
    public static void parse(String text, ParserReceiver receiver) {
        if (TextUtils.isEmpty(text)) {
            receiver.onError("empty text");
            return;
        }
        JSONObject real;
        try {
            real = new JSONObject(text);
        } catch (JSONException e) {
            receiver.onError(e.getMessage());
            return;
        }
        JSONObject busBuf = real.optJSONObject("bus_buf");
        receiver.onParse(busBuf != null ? busBuf : real);
    }
}
