/*
 * Receives either the parsed JSON object or an error message.
 */
package com.wellara.luban.comm.conn.core.util.parser;

import org.json.JSONObject;

public interface ParserReceiver {
    void onParse(JSONObject jsonObject);

    void onError(String errMsg);
}
