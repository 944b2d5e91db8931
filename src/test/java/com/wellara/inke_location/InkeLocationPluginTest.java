/*
 * Tests the inke_location channel over Robolectric's LocationManager and permission shadows. The
 * first test covers locator choice and answers with and without FINE, and it keeps an
 * updateLocation reply pending until a simulated GPS fix arrives. It also covers enabling, the
 * settings screen and a bad method name. The second test shows that permission requests wait for a
 * matching result, that requests made while one is pending share it, and that requests fail after
 * the activity is destroyed. The third shows results following whichever ActivityPluginBinding the
 * plugin is currently attached to.
 */
package com.wellara.inke_location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.example.fixtime.Dart;
import com.example.fixtime.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InkeLocationPluginTest {
    /**
     * FINE is the only permission these tests grant or deny.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private final Dart dart = new Dart(null);
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void locatorsAndLocationsOverTheDevicesLocation() {
        MainActivity activity = Dart.launch(new Intent());
        assertEquals("success true", call(activity, "init", Map.of("apiKey", "key", "timeoutLimit", 2)));
        assertEquals("success \"tencent\"", call(activity, "currentThirdPartLocationService", null));
        assertEquals("success [\"amap\",\"tencent\",\"baidu\"]", call(activity, "availableThirdPartLocationService", null));
        // An unknown locator name answers false and leaves the current one unchanged; "baidu" is
        // in the available list and is accepted.
        assertEquals("success false", call(activity, "switchThirdPartLocationService", Map.of("service", "google")));
        assertEquals("success true", call(activity, "switchThirdPartLocationService", Map.of("service", "baidu")));
        assertEquals("success \"baidu\"", call(activity, "currentThirdPartLocationService", null));
        assertEquals("success true", call(activity, "isLocationServiceEnable", null));

        // A fresh application has not granted FINE, so both location updates below fail, with
        // codes 2 and -1.
        assertEquals("success false", call(activity, "hasLocationPermission", null));
        assertEquals("error 2 Get System Location Failed!", call(activity, "updateSystemLocation", null));
        // With no fix cached yet, location has nothing to return.
        assertEquals("error -1 Location result is null!", call(activity, "location", null));

        shadowOf(app).grantPermissions(FINE);
        assertEquals("success true", call(activity, "hasLocationPermission", null));
        // The reply stays unanswered until a fix arrives, so the test keeps it and reads its value
        // later.
        Dart.Reply pending = dart.call(activity, "inke_location", "updateLocation", null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        // The simulated fix reaches location listeners; idling the main looper runs the queued
        // work that answers the pending reply.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        Map<?, ?> located = (Map<?, ?>) pending.value;
        assertEquals(39.9, located.get("latitude"));
        // The fix came from GPS, but the source names the current locator, baidu.
        assertEquals("baidu (stand-in locator over the system location)", located.get("locationSource"));
        // location replays the last result, so its text equals the answer given to updateLocation.
        assertEquals(pending.toString(), call(activity, "location", null));
        assertEquals("system", ((Map<?, ?>) dart.call(activity, "inke_location", "updateSystemLocation", null).value).get("locationSource"));

        // Disabling makes the third-party update fail with code 1; a null argument gives an error
        // with an empty code.
        assertEquals("success true", call(activity, "setLocationEnable", false));
        assertEquals("error 1 Get ThirdParty Location Failed!", call(activity, "updateAMapLocation", null));
        assertEquals("error  argument is null", call(activity, "setLocationEnable", null));
        assertEquals("success true", call(activity, "setLocationEnable", true));

        // requestLocationService answers null and opens the system location-settings screen, which
        // the shadow records as the next started activity.
        assertEquals("success null", call(activity, "requestLocationService", null));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // An empty method name gives error -1 rather than notImplemented.
        assertEquals("error -1 Bad method call!", call(activity, "", null));
    }

    @Test
    public void permissionRequestsWaitForTheirResult() {
        // setup brings the activity through to resumed so it can ask for permissions; the
        // controller is kept so the activity can be destroyed at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity activity = controller.get();
        Dart.Reply first = dart.call(activity, "inke_location", "requestLocationPermission", null);
        // A second request made while the first is pending joins it; only one system request goes
        // out, with request code 5371.
        Dart.Reply joined = dart.call(activity, "inke_location", "requestLocationAuthorization", null);
        assertEquals(5371, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A result under request code 1 is ignored, so the first reply is still unanswered and its
        // text is null.
        activity.onRequestPermissionsResult(1, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(first.toString());
        // Answering the request completes both waiting replies; FINE is still not granted, so both
        // get false.
        Dart.answerPermissionRequest(activity);
        assertEquals("success false", first.toString());
        assertEquals("success false", joined.toString());

        Dart.Reply granted = dart.call(activity, "inke_location", "requestLocationPermission", null);
        shadowOf(app).grantPermissions(FINE);
        Dart.answerPermissionRequest(activity);
        assertEquals("success true", granted.toString());
        // Once FINE is granted, a new request answers true at once without waiting.
        assertEquals("success true", call(activity, "requestLocationPermission", null));

        shadowOf(app).denyPermissions(FINE);
        Dart.Reply interrupted = dart.call(activity, "inke_location", "requestLocationPermission", null);
        // Empty permission and result arrays under 5371, as an interrupted request gives, answer
        // false.
        activity.onRequestPermissionsResult(5371, new String[0], new int[0]);
        assertEquals("success false", interrupted.toString());

        shadowOf(app).grantPermissions(FINE);
        controller.pause().stop().destroy();
        // After the activity is destroyed a request answers false, even though FINE is granted.
        assertEquals("success false", call(activity, "requestLocationPermission", null));
    }

    @Test
    public void permissionResultsFollowTheActivityTheEngineIsAttachedTo() {
        // Built by hand, so the engine and activity bindings are driven step by step instead of
        // through MainActivity.
        InkeLocationPlugin plugin = new InkeLocationPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, new FlutterEngine(app)));
        ActivityPluginBinding first = new ActivityPluginBinding(Dart.launch(new Intent()));
        plugin.onAttachedToActivity(first);
        Dart.Reply before = request(plugin);
        // The result goes through the binding's listener list, which reaches the plugin because it
        // attached to this binding.
        first.onRequestPermissionsResult(5371, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("success false", before.toString());

        // Another activity, then a rotation: each new binding gets the results and the next request.
        plugin.onDetachedFromActivity();
        ActivityPluginBinding second = new ActivityPluginBinding(Dart.launch(new Intent()));
        plugin.onAttachedToActivity(second);
        Dart.Reply afterRelaunch = request(plugin);
        second.onRequestPermissionsResult(5371, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("success true", afterRelaunch.toString());

        Dart.Reply acrossRotation = request(plugin);
        // The request stays pending across the detach for the configuration change, and a result
        // on the reattached binding completes it.
        plugin.onDetachedFromActivityForConfigChanges();
        ActivityPluginBinding rotated = new ActivityPluginBinding(Dart.launch(new Intent()));
        plugin.onReattachedToActivityForConfigChanges(rotated);
        rotated.onRequestPermissionsResult(5371, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("success true", acrossRotation.toString());
        request(plugin);
        // The next request is made on the rotated binding's activity.
        assertEquals(5371, shadowOf(rotated.getActivity()).getLastRequestedPermission().requestCode);
    }

    /**
     * Returns the reply without waiting, so callers check it only after delivering a result.
     */
    private static Dart.Reply request(InkeLocationPlugin plugin) {
        Dart.Reply reply = new Dart.Reply(null);
        plugin.onMethodCall(new MethodCall("requestLocationPermission", null), reply);
        return reply;
    }

    private String call(MainActivity activity, String method, Object arguments) {
        return dart.call(activity, "inke_location", method, arguments).toString();
    }
}
