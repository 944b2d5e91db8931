// Stand-in for the Inke tracker's MMKV helper (not served): sets MMKV's root under the app's files dir once.
package com.meelive.ingkee.tracker.utils;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import java.io.File;

public final class MMKVHelper {
    private MMKVHelper() {
    }

    public static synchronized void initMMKVIfNeed(Context context) {
        if (MMKV.getRootDir() == null) {
            MMKV.initialize(new File(context.getFilesDir(), "mmkv").getAbsolutePath());
        }
    }
}
