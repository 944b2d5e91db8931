package com.wellara.luban_comm;

/** TEMP placeholder until the LuBan facade issue lands. */
public class InkePushManager {
    private static final InkePushManager INSTANCE = new InkePushManager();

    public static InkePushManager getInstance() {
        return INSTANCE;
    }

    public void init() {
    }
}
