/*
 * Exposes the IKLocationManager singleton to Dart over the "inke_location" method channel.
 * onMethodCall maps method names, several with aliases, to configuration, permission,
 * location-service and location-fetch operations, and turns IKLocation results into maps. Two
 * wiring paths are supported: registerWith for the v1 Registrar, and, for the v2 embedding,
 * onAttachedToEngine for the channel plus the ActivityAware callbacks for the activity. Permission
 * requests share one list of pending results, guarded by that list's own lock. The first caller
 * opens the system dialog, later callers queue behind it, and a single listener answers all of
 * them when the result arrives.
 */
package com.wellara.inke_location;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.meelive.ingkee.location.IKLocationManager;
import com.meelive.ingkee.location.config.IKLocationConfig;
import com.meelive.ingkee.location.listener.IKLocationUpdateListener;
import com.meelive.ingkee.location.model.IKLocation;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 定位sdk
 */
public class InkeLocationPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    static final String TAG = "InkeLocationPlugin";
    /**
     * Request code passed to requestPermissions and checked in the listener, so that only this
     * plugin's permission results are acted on.
     */
    private static final int reqCode = 5371;
    private MethodChannel mChannel;
    /**
     * Held weakly so the plugin does not keep a destroyed activity alive; set by registerWith or
     * onAttachedToActivity and cleared in onDetachedFromActivity.
     */
    private WeakReference<Activity> mCurrentActivityRef;
    /**
     * Set only on the v1 path; it is where the permission listener is added when there is no
     * activity binding.
     */
    private Registrar mRegister;
    private Context mAppContext;
    @Nullable
    private PluginRegistry.RequestPermissionsResultListener mRequestPermissionListener;
    @NonNull
    private final List<MethodChannel.Result> mPendingRequestPermissionResults = new ArrayList<>();

    /**
     * v1版本使用
     */
    public static void registerWith(Registrar registrar) {
        final InkeLocationPlugin plugin = new InkeLocationPlugin();
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "inke_location");
        plugin.mChannel = channel;
        // The activity is captured once here, so on this path it stays the one present at
        // registration.
        plugin.mCurrentActivityRef = new WeakReference<>(registrar.activity());
        plugin.mAppContext = registrar.context();
        plugin.mRegister = registrar;
        channel.setMethodCallHandler(plugin);
    }

    @Override
    public void onAttachedToEngine(
            @NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        mAppContext = flutterPluginBinding.getApplicationContext();
        // The channel is created only when none exists, so an instance already wired by
        // registerWith keeps its own channel.
        if (mChannel == null) {
            mChannel =
                    new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_location");
            mChannel.setMethodCallHandler(this);
        }
    }

    @Override
    public void onDetachedFromEngine(
            @NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        if (mChannel != null) {
            mChannel.setMethodCallHandler(null);
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        String methodName = call.method;
        /**
         * 当methodName为空时.
         */
        if (TextUtils.isEmpty(methodName)) {
            result.error(String.valueOf(-1), "Bad method call!", "method is miss or null!");
            return;
        }

        switch (methodName) {
            case "init": {
                init(call, result);
                break;
            }

            case "setLocationEnable": {
                // The whole argument is the flag itself rather than a map entry; a null argument
                // is answered with an error instead of changing the setting.
                Boolean isEnable = (Boolean) call.arguments;
                if (isEnable != null) {
                    IKLocationManager.getInstance().setEnable(isEnable);
                    result.success(true);
                } else {
                    result.error("", "argument is null", "argument is null");
                }
                break;
            }
            // All three names share one path that asks the manager for a fresh third-party
            // location.
            case "updateLocation":
            case "updateAMapLocation":
            case "updateThirdPartLocation":
                this.updateThirdPartLocation(result);
                break;
            case "updateSystemLocation":
                this.updateSystemLocation(result);
                break;
            case "isLocationServiceEnable":
                this.isLocationServiceEnable(result);
                break;
            case "requestLocationService": {
                this.requestLocationService();
                // Replies null right after asking the manager and does not wait for any outcome.
                result.success(null);
                break;
            }
            case "requestLocationPermission":
            case "requestLocationAuthorization":
                this.requestLocationAuthorization(result);
                break;
            case "hasLocationPermission":
            case "isLocationAuthorizationEnable":
                // True when the manager reports either permission level as held.
                result.success(IKLocationManager.getInstance().hasLooseLocationPermission() || IKLocationManager.getInstance().hasStrictLocationPermission());
                break;
            case "availableThirdPartLocationService": {
                Set<String> set = IKLocationManager.getInstance().getAllThirdPartyLocatorNames();
                // Copied into a list because the standard codec has no set type.
                List<String> list = new ArrayList<>(set);
                result.success(list);
                break;
            }
            case "currentThirdPartLocationService": {
                result.success(IKLocationManager.getInstance().getCurrentThirdPartyLocatorName());
                break;
            }
            case "switchThirdPartLocationService": {
                Object serviceNameObj = call.argument("service");
                // A missing or non-string "service" value and a failed switch both produce false
                // rather than an error.
                if (serviceNameObj instanceof String) {
                    if (IKLocationManager.getInstance().switchThirdPartyLocator((String) serviceNameObj)) {
                        result.success(true);
                        return;
                    }
                }
                result.success(false);
                break;
            }
            case "location":
                // Reads the manager's cached last third-party location without starting a request;
                // an empty cache becomes an error in notifyLocationCallback.
                IKLocation location = IKLocationManager.getInstance().getLastKnownThirdPartyLocation();
                notifyLocationCallback(result, location);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Arguments are optional. apiKey is applied only when non-empty, and a numeric timeoutLimit is
     * truncated to a whole number before being multiplied by 1000: for example 15 gives 15000, and
     * 2.5 gives 2 and then 2000.
     */
    private void init(MethodCall call, final Result result) {
        IKLocationConfig config = new IKLocationConfig();
        String apiKey = call.argument("apiKey");
        if (!TextUtils.isEmpty(apiKey)) {
            config.apiKey = apiKey;
        }
        Object timeOutlimitObj = call.argument("timeoutLimit");
        if (timeOutlimitObj instanceof Number) {
            config.httpTimeOut = (int)(((Number) timeOutlimitObj).longValue()* 1000);
        }
        final Context appContext = mAppContext;
        // The context check comes after the config is built but before the manager's init, so a
        // missing context leaves the manager untouched.
        if (appContext == null) {
            result.error(String.valueOf(-1), "params error!", "appContext is null!");
            return;
        }
        IKLocationManager.getInstance().init(appContext, config, new DefaultLocationLogDelegate());

        // A preferred locator can be named in the string resource DEFAULT_LOCATION_SERVICE. It is
        // lowercased with the default locale before the switch, and a failed switch is only
        // logged; init still reports success.
        String defaultLocationServiceName = Utils.getResourceString(appContext, "DEFAULT_LOCATION_SERVICE");
        if (!TextUtils.isEmpty(defaultLocationServiceName)) {
            defaultLocationServiceName = defaultLocationServiceName.toLowerCase(Locale.getDefault());
            if (!IKLocationManager.getInstance().switchThirdPartyLocator(defaultLocationServiceName)) {
                IKLocationPluginLog.i("init --> can't switch to preferred locator whose name is " + defaultLocationServiceName);
            }
        }
        result.success(true);
    }

    private void requestLocationAuthorization(final Result result) {
        // The permission dialog needs a live activity; without one the caller gets false rather
        // than an error.
        final Activity activity = mCurrentActivityRef != null ? mCurrentActivityRef.get() : null;
        if (activity == null || activity.isFinishing()) {
            IKLocationPluginLog.e("requestLocationPermission --> activity is null or is finishing");
            result.success(false);
            return;
        }
        // Only fine location is checked and requested; when it is already granted the caller gets
        // true with no dialog.
        int ret = ActivityCompat.checkSelfPermission(mAppContext, "android.permission.ACCESS_FINE_LOCATION");
        if (ret == PackageManager.PERMISSION_GRANTED) {
            result.success(true);
        } else {
            synchronized (mPendingRequestPermissionResults) {
                // Only the first waiting caller starts a dialog; while the list is non-empty,
                // later callers just join it.
                boolean shouldRequest = mPendingRequestPermissionResults.isEmpty();
                if (shouldRequest) {
                    // Local snapshots, so the null check and the listener registration below use
                    // the same binding and registrar.
                    final ActivityPluginBinding activityBinding = mActivityBinding;
                    final Registrar register = mRegister;
                    if (activityBinding != null || register != null) {
                        if (mRequestPermissionListener == null) {
                            mRequestPermissionListener = new PluginRegistry.RequestPermissionsResultListener() {
                                @Override
                                public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                                    if (requestCode == reqCode) {
                                        // Counts as granted only when the first result entry is
                                        // PERMISSION_GRANTED; an empty grantResults array, as the
                                        // platform delivers for an interrupted request, counts as
                                        // denied.
                                        boolean granted = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                                        synchronized (mPendingRequestPermissionResults) {
                                            // Every queued caller receives the same answer.
                                            // Clearing the list afterwards lets the next request
                                            // open a new dialog.
                                            for (MethodChannel.Result request : mPendingRequestPermissionResults) {
                                                if (request != null) {
                                                    request.success(granted);
                                                }
                                            }
                                            mPendingRequestPermissionResults.clear();
                                        }
                                    } else {
                                        return false;
                                    }
                                    // The listener reports false whether or not the request code
                                    // matched.
                                    return false;
                                }
                            };
                            // The v2 activity binding is preferred; the registrar is used only
                            // when no binding exists.
                            if (activityBinding != null) {
                                activityBinding.addRequestPermissionsResultListener(mRequestPermissionListener);
                            } else {
                                register.addRequestPermissionsResultListener(mRequestPermissionListener);
                            }
                        }
                        // The result is queued before requestPermissions so that the listener
                        // finds it when the answer comes back.
                        mPendingRequestPermissionResults.add(result);
                        ActivityCompat.requestPermissions(activity,
                                new String[]{"android.permission.ACCESS_FINE_LOCATION"}, reqCode);
                        return;
                    }
                    IKLocationPluginLog.e("requestLocationPermission --> mActivityBinding && register == null");
                    // With neither a binding nor a registrar, no permission result could be
                    // delivered, so the caller gets false immediately.
                    result.success(false);
                } else {
                    // A dialog is already pending, so this caller waits for that dialog's answer.
                    mPendingRequestPermissionResults.add(result);
                }
            }
        }
    }

    private void updateThirdPartLocation(final Result result) {
        IKLocationUpdateListener listener = new IKLocationUpdateListener() {
            @Override
            public void onLocationUpdateSuccess(IKLocation ikLocation) {
                notifyLocationCallback(result, ikLocation);
            }

            @Override
            public void onLocationUpdateFailed(int error, String message) {
                result.error(String.valueOf(error), "Get ThirdParty Location Failed!", message);
            }
        };
        // The request key is suffixed with the hash of a fresh Object, so separate requests are
        // likely to get different keys. The result is answered from whichever listener callback
        // fires.
        IKLocationManager.getInstance().requestThirdPartyLocation(("thirdparty_location" + new Object().hashCode()), listener);
    }

    private void updateSystemLocation(final Result result) {
        IKLocationUpdateListener listener = new IKLocationUpdateListener() {
            @Override
            public void onLocationUpdateSuccess(IKLocation ikLocation) {
                notifyLocationCallback(result, ikLocation);
            }

            @Override
            public void onLocationUpdateFailed(int error, String message) {
                result.error(String.valueOf(error), "Get System Location Failed!", message);
            }
        };
        // Same pattern as the third-party request, using the system provider and a
        // "system_location" key prefix.
        IKLocationManager.getInstance().requestSystemLocation(("system_location" + new Object().hashCode()), listener);
    }

    private void notifyLocationCallback(Result result, IKLocation location) {
        // A null location, whether from the cache or from a listener, is turned into an error
        // instead of a map.
        if (location == null) {
            result.error(String.valueOf(-1), "Location result is null!",
                    "Get Location failed.Permission denied or other error!");
            return;
        }
        // The keys are fixed, and the location's fields are copied as they are, so a field the
        // location leaves unset reaches Dart as null. countryCode is taken from originCountry.
        Map<String, Object> map = new HashMap<>();
        map.put("longitude", location.longitude);
        map.put("latitude", location.latitude);

        map.put("city", location.city);
        map.put("countryCode", location.originCountry);
        map.put("country", location.country);
        map.put("province", location.province);
        map.put("district", location.district);
        map.put("citycode", location.cityCode);
        map.put("adcode", location.adCode);
        map.put("street", location.street);
        map.put("locationSource", location.locationSource);

        result.success(map);
    }

    private void isLocationServiceEnable(Result result) {
        // The manager's check needs a context, so without one the caller gets an error instead of
        // a boolean.
        if (mAppContext == null) {
            result.error("", "android context = null", "");
            return;
        }
        boolean isEnable = IKLocationManager.getInstance().isLocationServiceEnable(mAppContext);
        result.success(isEnable);
    }

    private void requestLocationService() {
        IKLocationManager.getInstance().requestLocationService();
    }

    /**
     * v2版本使用
     */
    private ActivityPluginBinding mActivityBinding;

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Activity activity=binding.getActivity();
        mCurrentActivityRef = new WeakReference<>(activity);
        // Stored so that requestLocationAuthorization can register its permission listener on this
        // binding.
        mActivityBinding = binding;
        // The listener made for an earlier activity moves to this one, so its permission results
        // come back.
        if (mRequestPermissionListener != null) {
            binding.addRequestPermissionsResultListener(mRequestPermissionListener);
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A detach for a configuration change is handled like a full detach; the reattach path
        // goes through onAttachedToActivity, which adds the listener again.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        // Only the registration is removed. The listener object and any pending results are kept,
        // so onAttachedToActivity can add the same listener to the next binding.
        if (mActivityBinding != null && mRequestPermissionListener != null) {
            mActivityBinding.removeRequestPermissionsResultListener(mRequestPermissionListener);
        }
        mCurrentActivityRef = null;
        mActivityBinding = null;
    }
}
