/*
 * Parses a pass-through push message as JSON and drops it when it has no "taskid" or when that
 * taskid was already seen in this process. A new message is sent to the push tracker, then
 * delivered to every registered PushListener on the main thread. Duplicate detection uses one
 * static set shared by all callers; the set is only ever added to, so each id is accepted at most
 * once per process. Parse failures are logged and swallowed, so a malformed message reaches no
 * listener.
 */
package com.wellara.luban.comm.push.handler.passthrough;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.wellara.luban.comm.api.LuBanComm;
import com.wellara.luban.comm.push.PushListener;
import com.wellara.luban.comm.push.track.PushTrackers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PassThroughHandler {

    private static final String TAG = "PassThroughHandler";

    /**
     * Taskids accepted so far, shared across threads through the synchronized wrapper.
     */
    private static final Set<String> sTASK = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whatever thread calls
     * handle.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void handle(final Context context, int channelType, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        Log.d(TAG, String.format(Locale.US, "收到透传消息：channelType = %d, msg = %s", channelType, msg));

        try {
            final JSONObject json = new JSONObject(msg);
            String task = json.optString("taskid");
            if (TextUtils.isEmpty(task)) {
                Log.e(TAG, "收到透传消息, task is empty");
                return;
            }

            // 去重。The id is checked and marked in one step, so the same id on two threads
            // passes once. It is marked before tracking and dispatch. A message whose listeners
            // later fail is therefore not redelivered.
            if (!sTASK.add(task)) {
                Log.e(TAG, "收到重复的透传消息~:" + task);
                return;
            }

            PushTrackers.sendPushLog(context, channelType2from(channelType), json);

            // Delivery is posted, so handle returns before any listener runs; the parsed JSON
            // object is captured and handed to every listener.
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener list is read when the posted task runs, not when the message
                    // arrived.
                    for (PushListener listener : LuBanComm.getInstance().getPushListeners()) {
                        listener.onReceive(context, channelType, json);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "收到透传消息解析失败~ " + Log.getStackTraceString(e));
        }
    }

    /**
     * Plain decimal text of the channel type, e.g. 3 becomes "3".
     */
    private static String channelType2from(int channelType) {
        return String.valueOf(channelType);
    }

}
