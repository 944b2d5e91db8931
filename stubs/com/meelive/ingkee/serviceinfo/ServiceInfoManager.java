// Stand-in for the Inke service-info SDK (not served): service URLs from the app's assets/service_info.properties.
package com.meelive.ingkee.serviceinfo;

import android.content.Context;

import com.meelive.ingkee.logger.IKLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServiceInfoManager {
    private static final String TAG = "ServiceInfoManager";
    private static final String SETTINGS_FILE = "service_info.properties";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)}");
    private static final ServiceInfoManager INSTANCE = new ServiceInfoManager();
    private final Properties settings = new Properties();

    private ServiceInfoManager() {
    }

    public static ServiceInfoManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the settings file that ships in the app's assets.
     */
    public synchronized void init(Context context) {
        try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
            settings.load(in);
        } catch (IOException e) {
            IKLog.e(TAG, "no %s in the assets", SETTINGS_FILE, e);
        }
    }

    /**
     * The URL under key, with each ${NAME} replaced by that setting. A JVM system property of the
     * same name overrides any setting, e.g. -DCONN_CONFIG_PORT=18081. Null for an unknown key.
     */
    public synchronized String getUrl(String key) {
        String value = System.getProperty(key, settings.getProperty(key));
        if (value == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(value);
        StringBuilder url = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(url, Matcher.quoteReplacement(String.valueOf(getUrl(m.group(1)))));
        }
        return m.appendTail(url).toString();
    }
}
