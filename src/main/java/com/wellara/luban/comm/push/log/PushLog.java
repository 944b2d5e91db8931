/*
 * Routes push logging through IKLog under one fixed tag, prefixing each message with the caller's
 * tag. Debug messages pass only while the debug flag is on; info and error always log.
 */
package com.wellara.luban.comm.push.log;

import com.meelive.ingkee.logger.IKLog;

/**
 * 推送LOG
 */

public class PushLog {

    /**
     * Static and unsynchronized; it gates only d().
     */
    private static boolean isDebug = false;

    public static void setDebug(boolean isDebug) {
        PushLog.isDebug = isDebug;

        // Turning debug on also prints a legend that maps each PushType number to its push
        // channel.
        if (isDebug) {
            IKLog.e(TAG, "===========推送类型==============");
            IKLog.e(TAG, "==   PushType=6  映客推送");
            IKLog.e(TAG, "==   PushType=2  极光推送");
            IKLog.e(TAG, "==   PushType=3  小米推送");
            IKLog.e(TAG, "==   PushType=8  华为推送");
            IKLog.e(TAG, "==   PushType=9  OPPO 推送");
            IKLog.e(TAG, "==   PushType=10 VIVO 推送");
            IKLog.e(TAG, "================================");
        }
    }


    public static boolean isDebug() {
        return isDebug;
    }

    private static final String TAG = "InkePushLog";

    public static void i(String tag, String msg) {
        // For example, i("Foo", "bar") logs "Foo_bar" under TAG.
        IKLog.i(TAG, tag + "_" + msg);

    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            IKLog.d(TAG, tag + "_" + msg);
        }
    }

    public static void e(String tag, String msg) {
        IKLog.e(TAG, tag + "_" + msg);
    }

}
