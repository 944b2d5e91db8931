/*
 * Plays the Dart end of the app's method channels under Robolectric. Creating it installs it as
 * DartExecutor.program, so each call the app makes into Dart reaches onMethodCall. There the call
 * is recorded in calls as "channel method json-args" and answered from answers. call() goes the
 * other way: it invokes an app channel as Dart would and returns a Reply that records the answer.
 * launch builds and sets up MainActivity, and answerPermissionRequest completes a pending
 * permission request from the activity's current grants.
 */
package com.example.fixtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.robolectric.Robolectric;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The Dart side for tests and the start: calls into the app's channels and answers the calls the app makes into
 * Dart from {@link #answers} (keyed "channel method"; none gives notImplemented). With an echo stream it prints
 * each call into Dart and each reply.
 */
public final class Dart implements DartExecutor.DartSide {
    /**
     * Serializes nulls and leaves HTML characters unescaped, so a map with a null value prints as
     * {"k":null} and "<" stays "<".
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    public final Map<String, Consumer<MethodChannel.Result>> answers = new HashMap<>();
    public final List<String> calls = new ArrayList<>();
    /**
     * Extra keys under which the permission request intent carries the names and its result
     * carries the grant states.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private final PrintStream echo;

    public Dart(PrintStream echo) {
        this.echo = echo;
        // program is a single static, so creating another Dart replaces this one as the receiver
        // of calls into Dart.
        DartExecutor.program = this;
    }

    public static MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible before returning
        // it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The system's answer to the activity's pending permission request, from the permissions' current state. */
    public static void answerPermissionRequest(Activity activity) {
        // Assumes the next activity started for result is the permission request, and reads the
        // names from it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each result is the permission's current grant state, so grant or deny the permission
            // in the test before calling this.
            results[i] = activity.checkSelfPermission(names[i]);
        }
        Intent answer = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results);
        // Sent back as RESULT_OK with both extras, which the activity receives as its permission
        // result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    @Override
    public void onMethodCall(String channel, MethodCall call, MethodChannel.Result result) {
        // For example, channel "a", method "m" and arguments {"x":1} are recorded as "a m
        // {"x":1}"; null arguments print as null.
        String text = channel + " " + call.method + " " + json(call.arguments);
        calls.add(text);
        if (echo != null) {
            echo.println("dart " + text);
        }
        // The key leaves out the arguments, so one answer serves every call of that method on that
        // channel.
        Consumer<MethodChannel.Result> answer = answers.get(channel + " " + call.method);
        if (answer == null) {
            result.notImplemented();
        } else {
            answer.accept(result);
        }
    }

    public Reply call(FlutterActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply(echo);
        // The returned reply's text stays null until the app answers, which may happen after this
        // returns.
        activity.getFlutterEngine().getDartExecutor().callFromDart(channel, method, arguments, reply);
        return reply;
    }

    static String json(Object value) {
        return GSON.toJson(value);
    }

    /** A reply as Dart gets it; toString() is its printed form, null until it comes. */
    public static final class Reply implements MethodChannel.Result {
        public Object value;
        private String text;
        private final PrintStream echo;

        public Reply(PrintStream echo) {
            this.echo = echo;
        }

        @Override
        public void success(Object result) {
            // value is set only on success; error and notImplemented leave it null.
            value = result;
            done("success " + json(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // errorDetails is not printed; for example, error("1", "no channel", null) prints
            // "error 1 no channel".
            done("error " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            done("notImplemented");
        }

        private void done(String reply) {
            text = reply;
            if (echo != null) {
                echo.println(reply);
            }
        }

        @Override
        public String toString() {
            // Null until one of the three answers arrives, then the last answer's text.
            return text;
        }
    }
}
