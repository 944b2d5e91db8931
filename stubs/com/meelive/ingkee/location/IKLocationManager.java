// Stand-in for the Inke location SDK (not served): system location from LocationManager and Geocoder; the third-party locators are named stand-ins answering from the device's location.
package com.meelive.ingkee.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.meelive.ingkee.location.config.IKLocationConfig;
import com.meelive.ingkee.location.listener.IKLocationUpdateListener;
import com.meelive.ingkee.location.model.IKLocation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class IKLocationManager {
    public static final int ERROR_UNAVAILABLE = 1;
    public static final int ERROR_NO_PERMISSION = 2;
    public static final int ERROR_TIMEOUT = 3;
    private static final Set<String> LOCATORS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("amap", "tencent", "baidu")));
    private static final IKLocationManager INSTANCE = new IKLocationManager();

    private Context context;
    private IKLocationConfig config = new IKLocationConfig();
    private IKLocationLogDelegate log;
    private boolean enable = true;
    private String locator = "amap";
    private IKLocation lastThirdPartyLocation;

    public static IKLocationManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, IKLocationConfig config, IKLocationLogDelegate log) {
        this.context = context.getApplicationContext();
        this.config = config;
        this.log = log;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean hasLooseLocationPermission() {
        return granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean hasStrictLocationPermission() {
        return granted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean granted(String permission) {
        return context != null && context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isLocationServiceEnable(Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled();
    }

    /** Opens the system's location settings. */
    public void requestLocationService() {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public Set<String> getAllThirdPartyLocatorNames() {
        return LOCATORS;
    }

    public String getCurrentThirdPartyLocatorName() {
        return locator;
    }

    public boolean switchThirdPartyLocator(String name) {
        if (!LOCATORS.contains(name)) {
            return false;
        }
        locator = name;
        return true;
    }

    public IKLocation getLastKnownThirdPartyLocation() {
        return lastThirdPartyLocation;
    }

    public void requestSystemLocation(String tag, IKLocationUpdateListener listener) {
        locate(tag, false, listener);
    }

    public void requestThirdPartyLocation(String tag, IKLocationUpdateListener listener) {
        locate(tag, true, listener);
    }

    /** Answers from the last known fix, else from the next one, failing after the configured time. */
    private void locate(String tag, boolean thirdParty, IKLocationUpdateListener listener) {
        LocationManager manager = context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || !enable || !manager.isLocationEnabled()) {
            fail(tag, listener, ERROR_UNAVAILABLE, manager == null ? "not initialized" : "location is disabled");
            return;
        }
        boolean strict = hasStrictLocationPermission();
        if (!strict && !hasLooseLocationPermission()) {
            fail(tag, listener, ERROR_NO_PERMISSION, "no location permission");
            return;
        }
        String provider = strict ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        Location last = manager.getLastKnownLocation(provider);
        if (last != null) {
            deliver(tag, thirdParty, last, listener);
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        LocationListener[] update = new LocationListener[1];
        Runnable timeout = () -> {
            manager.removeUpdates(update[0]);
            fail(tag, listener, ERROR_TIMEOUT, "no location within " + config.httpTimeOut + " ms");
        };
        update[0] = fix -> {
            handler.removeCallbacks(timeout);
            manager.removeUpdates(update[0]);
            deliver(tag, thirdParty, fix, listener);
        };
        manager.requestLocationUpdates(provider, 0, 0, update[0], Looper.getMainLooper());
        handler.postDelayed(timeout, config.httpTimeOut);
    }

    @SuppressWarnings("deprecation")
    private void deliver(String tag, boolean thirdParty, Location fix, IKLocationUpdateListener listener) {
        IKLocation location = new IKLocation();
        location.latitude = fix.getLatitude();
        location.longitude = fix.getLongitude();
        location.locationSource = thirdParty ? locator + " (stand-in locator over the system location)" : "system";
        try {
            List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                Address address = found.get(0);
                location.country = address.getCountryName();
                location.originCountry = address.getCountryCode();
                location.province = address.getAdminArea();
                location.city = address.getLocality();
                location.district = address.getSubLocality();
                location.street = address.getThoroughfare();
            }
        } catch (IOException e) {
            log(true, tag + " --> geocoder failed: " + e.getMessage());
        }
        if (thirdParty) {
            lastThirdPartyLocation = location;
        }
        log(false, tag + " --> located by " + location.locationSource);
        listener.onLocationUpdateSuccess(location);
    }

    private void fail(String tag, IKLocationUpdateListener listener, int error, String message) {
        log(true, tag + " --> " + message);
        listener.onLocationUpdateFailed(error, message);
    }

    private void log(boolean error, String message) {
        if (log != null) {
            if (error) {
                log.e(message);
            } else {
                log.i(message);
            }
        }
    }
}
