/*
 * Answers the server's identity challenge. onChannelRead filters for SERVER_CRYPTO, builds a
 * ValidateIdRequest from the current uid and the challenge fields, has the config sign it and
 * sends the random and sign back. Each challenge gets one send; a failed send is only logged.
 */
package com.wellara.luban.comm.conn.core.handler.validate;

import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the server's SERVER_CRYPTO challenge ({"random", "time"}) with SERVER_CRYPTO_RESPONSE
 * {"random", "sign"}, the sign made by config.signValidateRequest.
 */
public class ValidateIdentity implements ConnStateObserver {
    private static final String TAG = "ValidateIdentity";
    private final ConnManager mConnManager;
    private final ConnectionConfiguration config;

    public ValidateIdentity(ConnManager connManager, ConnectionConfiguration config) {
        this.mConnManager = connManager;
        this.config = config;
    }

    @Override
    public void onChannelRead(InkeProtocol protocol) {
        // Every other cmd is ignored here.
        if (!Cmd.SERVER_CRYPTO.equals(protocol.cmd)) {
            return;
        }
        // The answer is built inside the callback that receives the parsed body.
        ConnUtils.parseBusBufJson(protocol.text, json -> {
            UInt64 uid = mConnManager.getUid();
            // A missing random becomes an empty string, which is echoed back and signed as such.
            String random = json.optString("random");
            // A null uid is signed as 0, as before login.
            ValidateIdRequest request = new ValidateIdRequest(uid == null ? 0 : uid.rawValue, random, json.optLong("time"));
            JSONObject answer = new JSONObject();
            try {
                answer.put("random", random);
                answer.put("sign", config.signValidateRequest(request));
            } catch (JSONException e) {
                throw new RuntimeException("impossible", e);
            }
            // The answer goes out through ConnManager's JSON send; its callback only logs.
            mConnManager.send(Cmd.SERVER_CRYPTO_RESPONSE, answer, new Callback() {
                @Override
                public void onFail(int code, Throwable cause, JSONObject result) {
                    ConnLog.e(TAG, "identity answer send failed: " + code, cause);
                }

                @Override
                public void onSuccess(JSONObject result) {
                    ConnLog.i(TAG, "identity answer sent");
                }
            });
        });
    }
}
