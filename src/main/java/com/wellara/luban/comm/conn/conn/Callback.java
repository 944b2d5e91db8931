/*
 * A connection request reports its outcome through exactly one of these two methods, and empty
 * serves callers that ignore the outcome.
 */
package com.wellara.luban.comm.conn.conn;

import org.json.JSONObject;

/**
 * Result of a connection request.
 */
public interface Callback {
    /**
     * Drops every result.
     */
    Callback empty = new Callback() {
        @Override
        public void onFail(int code, Throwable cause, JSONObject result) {
        }

        @Override
        public void onSuccess(JSONObject result) {
        }
    };

    void onFail(int code, Throwable cause, JSONObject result);

    void onSuccess(JSONObject result);
}
