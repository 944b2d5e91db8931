package com.wellara.luban.launcher;

import android.content.Context;

/** TEMP placeholder until the LuBan facade issue lands. */
public class LBLauncher {
    private static final LBLauncher INSTANCE = new LBLauncher();

    public static LBLauncher getInstance() {
        return INSTANCE;
    }

    public void initBeforeAppCreated(Context context) {
    }
}
