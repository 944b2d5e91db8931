/*
 * Identifies the device's ROM family and version from Android system properties and caches both
 * the property lookups and the result. getRomInfo builds a RomInfo once from Build brand and model
 * plus getRom. getRom probes one version property per known ROM and falls back to stock Android
 * with the SDK level. getProp first reads through reflection on SystemProperties, falls back to
 * running the getprop command, and caches whatever comes back under a lock.
 */
package com.wellara.luban.comm.push.utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BuildProps {

    private static final String KEY_VERSION_MIUI = "ro.miui.ui.version.name";
    private static final String KEY_VERSION_EMUI = "ro.build.version.emui";
    private static final String KEY_VERSION_OPPO = "ro.build.version.opporom";
    private static final String KEY_VERSION_VIVO = "ro.vivo.os.version";

    public static final String ROM_MIUI   = "MIUI";
    public static final String ROM_EMUI   = "EMUI";
    public static final String ROM_ANDROID = "ANDROID";
    public static final String ROM_OPPO   = "OPPO";
    public static final String ROM_VIVO   = "VIVO";

    /**
     * Cache of property lookups, guarded by lock. Empty and null results are cached too, so a
     * missing property is looked up at most once once its entry is stored.
     */
    private static final Map<String, String> sProperties = new HashMap<>();
    private static final Object lock = new Object();

    public static final class RomInfo implements Serializable {

        public final String brand;
        public final String model;
        public final String rom;
        public final String version;
        public int support_opush;
        public int support_vivo_intent;

        private RomInfo(String brand, String model, String rom, String version) {
            this.brand = brand;
            this.model = model;
            this.rom = rom;
            this.version = version;
            // support_vivo_intent starts at 1, while support_opush stays 0 until setSupportOpush
            // is called.
            this.support_vivo_intent = 1;
        }

        public void setSupportOpush(int supportOpush) {
            this.support_opush = supportOpush;
        }
    }

    private static volatile RomInfo sRomInfo;

    public static RomInfo getRomInfo() {
        // Built lazily without a lock. Its fields come from cached properties and Build, so any
        // RomInfo built here carries the same values.
        if (sRomInfo != null) return sRomInfo;

        final String brand = Build.BRAND;
        final String model = Build.MODEL;
        final Pair<String, String> rom = getRom();
        return sRomInfo = new RomInfo(brand, model, rom.first, rom.second);
    }

    private static Pair<String, String> getRom() {

        // Returns the ROM of the first key whose property is non-empty, in the iteration order of
        // the map CollectionUtils.dict returns.
        for (Map.Entry<String, String> e : CollectionUtils.dict(CollectionUtils.pair(KEY_VERSION_EMUI, ROM_EMUI),
                CollectionUtils.pair(KEY_VERSION_MIUI, ROM_MIUI),
                CollectionUtils.pair(KEY_VERSION_OPPO, ROM_OPPO),
                CollectionUtils.pair(KEY_VERSION_VIVO, ROM_VIVO)).entrySet()) {
            final String k = e.getKey();
            final String r = e.getValue();

            final String v = getProp(k);
            if (!TextUtils.isEmpty(v)) {
                return CollectionUtils.pair(r, v);
            }
        }

        // No ROM property was found, e.g. SDK 30 gives ("ANDROID", "V30").
        return CollectionUtils.pair(ROM_ANDROID, "V" + Build.VERSION.SDK_INT);
    }

    public static String getProp(String name) {
        // The lock covers only map access, not the lookup. Two threads missing the same name may
        // both look it up, and the second put stores its own result.
        synchronized (lock) {
            if (sProperties.containsKey(name)) {
                return sProperties.get(name);
            }
        }

        String prop = getPropQuickly(name);
        if (TextUtils.isEmpty(prop)) {
            prop = getPropSlowly(name);
        }

        synchronized (lock) {
            sProperties.put(name, prop);
            return prop;
        }
    }

    private static String getPropQuickly(String property) {
        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getMethod("get", String.class, String.class);
            // The "" default makes a missing property come back empty, which sends getProp to the
            // slow path.
            return (String) getMethod.invoke(null, property, "");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String getPropSlowly(String propName) {

        BufferedReader input = null;
        try {
            // Waits for the command to exit, then returns only the first line of its output. It
            // returns "" on I/O error or interruption.
            Process process = Runtime.getRuntime().exec("getprop " + propName);
            process.waitFor();

            input = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            return input.readLine();

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } finally {
            closeQuietly(input);
        }
        return "";
    }

    /**
     * Accepts null and logs rather than throws a close failure.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
