// Stand-in for the Inke lifecycle SDK (not served): foreground/background from the app's activity lifecycle.
package com.inf.utils.iklifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IKLifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    private static final IKLifecycleMonitor INSTANCE = new IKLifecycleMonitor();
    private final List<ForeBackgroundListener> listeners = new CopyOnWriteArrayList<>();
    private Application application;
    private int startedActivities;

    private IKLifecycleMonitor() {
    }

    public static IKLifecycleMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Watches the app's activities; a second call changes nothing, unless with another app (each
     * Robolectric test has its own), which is then watched instead.
     */
    public synchronized void init(Application app) {
        if (application != app) {
            application = app;
            startedActivities = 0;
            app.registerActivityLifecycleCallbacks(this);
        }
    }

    public void registerForeBackgroundListener(ForeBackgroundListener listener) {
        listeners.add(listener);
    }

    /**
     * The first started activity brings the app to the foreground, the last stopped one sends it
     * to the background.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            for (ForeBackgroundListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) {
            for (ForeBackgroundListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
