/*
 * Process-wide singleton that starts LuBan's dependencies in a fixed order from any Context, using
 * that context's Application.
 */
package com.wellara.luban.launcher;

import android.app.Application;
import android.content.Context;

import com.inf.utils.iklifecycle.IKLifecycleMonitor;
import com.meelive.ingkee.atom.AtomManager;
import com.meelive.ingkee.serviceinfo.ServiceInfoManager;
import com.wellara.luban.comm.adapter.config.ConnConfigRefreshExecutor;
import com.wellara.luban.comm.api.LuBanComm;

/**
 * Sets LuBan up before the app is created: the SDKs it needs, the client, and the config refresh.
 */
public class LBLauncher {
    private static final LBLauncher INSTANCE = new LBLauncher();

    private LBLauncher() {
    }

    public static LBLauncher getInstance() {
        return INSTANCE;
    }

    public void initBeforeAppCreated(Context context) {
        // Throws ClassCastException if the application context is not an Application.
        Application application = (Application) context.getApplicationContext();
        // The SDK managers are set up before LuBanComm, and the config refresh comes last, passing
        // it the LuBanComm instance set up just before and null as the third argument.
        AtomManager.getInstance().init(application);
        ServiceInfoManager.getInstance().init(application);
        IKLifecycleMonitor.getInstance().init(application);
        LuBanComm.getInstance().init(application);
        ConnConfigRefreshExecutor.getInstance().refreshConfig(application, LuBanComm.getInstance(), null);
    }
}
