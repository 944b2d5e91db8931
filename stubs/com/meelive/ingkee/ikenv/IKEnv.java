// Stand-in for the Inke environment SDK (not served): environments and their configs from assets/ikenv.json, the current one kept across starts.
package com.meelive.ingkee.ikenv;

import android.content.Context;
import android.content.SharedPreferences;

import com.meelive.ingkee.ikenv.environment.IKEnvironment;
import com.meelive.ingkee.ikenv.observer.IKEnvChangedObserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IKEnv {
    private static final String DATA_FILE = "ikenv.json";
    private static final String KEY_CURRENT = "current";
    private static final Map<String, Map<String, Object>> configs = new LinkedHashMap<>();
    private static final List<IKEnvChangedObserver> observers = new CopyOnWriteArrayList<>();
    private static String defaultEnv;
    private static SharedPreferences prefs;

    private IKEnv() {
    }

    /** Reads the environments from the app's assets; the current one is the saved one, else the default. */
    public static synchronized void init(Context context) {
        try (InputStream in = context.getAssets().open(DATA_FILE)) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject environments = data.getJSONObject("environments");
            configs.clear();
            for (Iterator<String> names = environments.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject values = environments.getJSONObject(name);
                Map<String, Object> config = new LinkedHashMap<>();
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    config.put(key, values.get(key));
                }
                configs.put(name, config);
            }
            defaultEnv = data.getString("default");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("can't read the environments from " + DATA_FILE, e);
        }
        prefs = context.getSharedPreferences("ikenv", Context.MODE_PRIVATE);
    }

    public static void registerEnvChangedObserver(IKEnvChangedObserver observer) {
        observers.add(observer);
    }

    public static void unregisterEnvChangedObserver(IKEnvChangedObserver observer) {
        observers.remove(observer);
    }

    public static synchronized IKEnvironment getCurrentEnv() {
        String current = prefs.getString(KEY_CURRENT, defaultEnv);
        return IKEnvironment.get(configs.containsKey(current) ? current : defaultEnv);
    }

    public static IKEnvironment geDefaultEnv() {
        return IKEnvironment.get(defaultEnv);
    }

    public static synchronized Map<String, Object> getCurrentEnvConfig() {
        Map<String, Object> config = configs.get(getCurrentEnv().getName());
        return config == null ? null : new HashMap<>(config);
    }

    public static synchronized Set<String> getSupportEnvList() {
        return new LinkedHashSet<>(configs.keySet());
    }

    /** Switches to a supported environment and saves it, telling the observers before and after; others are ignored. */
    public static void switchEnv(IKEnvironment env) {
        if (env == null || !configs.containsKey(env.getName())) {
            return;
        }
        IKEnvironment current = getCurrentEnv();
        for (IKEnvChangedObserver observer : observers) {
            observer.onIntending(current, env);
        }
        prefs.edit().putString(KEY_CURRENT, env.getName()).commit();
        for (IKEnvChangedObserver observer : observers) {
            observer.onFinished(env);
        }
    }
}
