// Stand-in for the Inke atom SDK (not served): the device and app parameters, read from Android.
package com.meelive.ingkee.atom;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class AtomManager {
    private static final AtomManager INSTANCE = new AtomManager();
    private volatile Context appContext;

    private AtomManager() {
    }

    public static AtomManager getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the app's context; until then the model holds the device parameters only.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public AtomModel getAtomModel() {
        return new AtomModel(appContext);
    }

    public static final class AtomModel {
        private final Context context;

        AtomModel(Context context) {
            this.context = context;
        }

        /**
         * The parameters in a fixed order; a value Android doesn't have is "".
         */
        public Map<String, String> toNewMap() {
            Map<String, String> map = new LinkedHashMap<>();
            if (context != null) {
                map.put("app_package", context.getPackageName());
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    map.put("app_version", info.versionName);
                    map.put("app_build", String.valueOf(info.getLongVersionCode()));
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Not installed as a package: no app version to give.
                }
                map.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
            map.put("os", "android");
            map.put("os_version", Build.VERSION.RELEASE);
            map.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
            map.put("brand", Build.BRAND);
            map.put("model", Build.MODEL);
            map.put("lang", Locale.getDefault().toLanguageTag());
            map.replaceAll((key, value) -> value == null ? "" : value);
            return map;
        }
    }
}
