package com.example.fixtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.wellara.luban.StandIns;
import com.wellara.luban.comm.facade.config.IpManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's start: MyApp under Robolectric, then MainActivity, with the main looper kept in step with real time.
 * Reads one line at a time from standard input: a Dart call {@code <channel> <method> [<JSON arguments>]}, or the
 * host's part: {@code !launch [<link>]}, {@code !answer <channel> <method> success <JSON> | error <code> [<message>]
 * | notImplemented}, {@code !grant <permission>}, {@code !deny <permission>}, {@code !location <latitude> <longitude>}.
 * MainActivity starts at {@code !launch} or at the first line that is no answer, grant, deny or location.
 * The LuBan stand-in servers run on loopback before MyApp starts, which fetches its connection config from them.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = "\0";
    private final Dart dart = new Dart(System.out);
    private MainActivity activity;

    /** Runs {@link #run} under Robolectric. */
    public static void main(String[] args) {
        StandIns.runAndExit(Start.class);
    }

    /** Before MyApp: the connection-config server (pointing at the long-connection one) on loopback. */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        System.out.println("stand-ins: connection config on 127.0.0.1:" + System.getProperty("CONN_CONFIG_PORT")
                + ", long connection on 127.0.0.1:" + StandIns.connPort);
    }

    @Test
    public void run() throws Exception {
        System.out.println("started " + RuntimeEnvironment.getApplication().getClass().getName());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        long start = System.nanoTime();
        long advanced = 0;
        for (String line = ""; line != END; ) {
            line = lines.poll(10, TimeUnit.MILLISECONDS);
            long due = (System.nanoTime() - start) / 1_000_000 - advanced;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due));
            advanced += due;
            if (line != null && !line.isBlank() && line != END) {
                try {
                    handle(line.trim());
                } catch (Exception e) {
                    System.out.println("bad line: " + line + " (" + e + ")");
                }
            }
        }
        if (activity == null) {
            launch(null);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("LuBan connection addresses from the config: " + IpManager.address());
    }

    private void handle(String line) throws JSONException {
        String[] part = line.split("\\s+", 3);
        switch (part[0]) {
            case "!launch":
                launch(part.length > 1 ? part[1] : null);
                return;
            case "!answer":
                answer(line.split("\\s+", 5));
                return;
            case "!grant":
            case "!deny":
                permit(part[1], part[0].equals("!grant"));
                return;
            case "!location":
                locate(Double.parseDouble(part[1]), Double.parseDouble(part[2]));
                return;
            default:
                if (activity == null) {
                    launch(null);
                }
                dart.call(activity, part[0], part[1], part.length > 2 ? plain(new JSONTokener(part[2]).nextValue()) : null);
        }
    }

    private void launch(String link) {
        if (activity != null) {
            System.out.println("MainActivity is running already");
            return;
        }
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        activity = Dart.launch(intent);
        System.out.println("launched MainActivity" + (link == null ? "" : " with " + link));
    }

    /** {@code !answer <channel> <method> success <JSON> | error <code> [<message>] | notImplemented}. */
    private void answer(String[] part) throws JSONException {
        String key = part[1] + " " + part[2];
        switch (part[3]) {
            case "success":
                Object value = plain(new JSONTokener(part[4]).nextValue());
                dart.answers.put(key, result -> result.success(value));
                break;
            case "error":
                String[] error = part[4].split("\\s+", 2);
                dart.answers.put(key, result -> result.error(error[0], error.length > 1 ? error[1] : null, null));
                break;
            default:
                dart.answers.put(key, io.flutter.plugin.common.MethodChannel.Result::notImplemented);
        }
    }

    /** Grants or denies a permission, then answers the activity's pending request for it, if any. */
    private void permit(String permission, boolean grant) {
        String name = permission.contains(".") ? permission : "android.permission." + permission;
        Application app = RuntimeEnvironment.getApplication();
        if (grant) {
            shadowOf(app).grantPermissions(name);
        } else {
            shadowOf(app).denyPermissions(name);
        }
        if (activity != null && shadowOf(activity).peekNextStartedActivityForResult() != null) {
            Dart.answerPermissionRequest(activity);
        }
    }

    private void locate(double latitude, double longitude) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** JSON as the objects Flutter's codec gives: maps, lists, strings, numbers, booleans and null. */
    private static Object plain(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
