/*
 * Exercises the inke_env channel, first through MainActivity and then on a plugin built by hand. A
 * successful switchEnv answers true and also calls back into Dart twice, and the shared Dart
 * records those calls in dart.calls. The second test shows that calls fail until the plugin is
 * attached to an engine. It also shows that a detached plugin stops forwarding switch
 * notifications until it is attached again and handles another call.
 */
package com.wellara.inke_env;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.example.fixtime.Dart;
import com.example.fixtime.MainActivity;

import com.meelive.ingkee.ikenv.IKEnv;
import com.meelive.ingkee.ikenv.environment.IKEnvironment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InkeEnvPluginTest {
    /**
     * dart.calls records each call the plugin makes back into Dart as "channel method json", as
     * the list comparisons below show.
     */
    private final Dart dart = new Dart(null);

    @Test
    public void envsComeFromTheAppsDataAndSwitchTellsDart() {
        MainActivity activity = Dart.launch(new Intent());
        // Clears whatever launching recorded, so the list comparison after switchEnv sees only the
        // two callbacks that the switch causes.
        dart.calls.clear();
        assertEquals("success \"Android 15\"", dart.call(activity, "inke_env", "getPlatformVersion", null).toString());
        assertEquals("success \"online\"", dart.call(activity, "inke_env", "getCurrentEnv", null).toString());
        assertEquals("success \"online\"", dart.call(activity, "inke_env", "getDefaultEnv", null).toString());
        assertEquals("success [\"online\",\"gray\",\"test\"]", dart.call(activity, "inke_env", "supportEnvList", null).toString());

        // A switch first tells Dart about the coming change, carrying both the old and new env,
        // and then reports the finished change carrying only the new env.
        assertEquals("success true", dart.call(activity, "inke_env", "switchEnv", Map.of("env", "test")).toString());
        assertEquals(List.of("inke_env invokeOnIntendingCallbacks {\"currentEnv\":\"online\",\"upcomingEnv\":\"test\"}",
                "inke_env invokeOnFinishedCallbacks {\"currentEnv\":\"test\"}"), dart.calls);
        assertEquals("success \"test\"", dart.call(activity, "inke_env", "getCurrentEnv", null).toString());
        // .value gives the raw answer, here a map of the current env's settings, instead of its
        // text form.
        Object config = dart.call(activity, "inke_env", "getCurrentEnvConfig", null).value;
        assertEquals("https://test-api.fixtime.example.com", ((Map<?, ?>) config).get("apiHost"));

        // An arguments map without "env" gives an error with an empty code, hence the two spaces
        // in the text.
        assertEquals("error  env字段不能为null", dart.call(activity, "inke_env", "switchEnv", Map.of()).toString());
        assertEquals("notImplemented", dart.call(activity, "inke_env", "getLatestEnv", null).toString());
    }

    @Test
    public void initWaitsForTheFirstCallWithAContext() {
        InkeEnvPlugin plugin = new InkeEnvPlugin();
        Dart.Reply reply = new Dart.Reply(null);
        // A null method name is reported as not implemented even before the plugin has a context.
        plugin.onMethodCall(new MethodCall(null, null), reply);
        assertEquals("notImplemented", reply.toString());
        plugin.onMethodCall(new MethodCall("getCurrentEnv", null), reply);
        // Without onAttachedToEngine the plugin has no context, so getCurrentEnv fails.
        assertEquals("error  初始化失败，无法获取context", reply.toString());

        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine);
        plugin.onAttachedToEngine(binding);
        plugin.onMethodCall(new MethodCall("getCurrentEnv", null), reply);
        assertEquals("success \"online\"", reply.toString());

        // Detached, a switch no longer reaches it; attached again, its first call brings the callbacks back.
        plugin.onDetachedFromEngine(binding);
        // Switching through IKEnv directly while detached records no call in dart.calls.
        IKEnv.switchEnv(IKEnvironment.get("gray"));
        assertEquals(List.of(), dart.calls);
        plugin.onAttachedToEngine(binding);
        // After reattaching, this first call restores the callbacks, so the next switch is
        // reported again.
        plugin.onMethodCall(new MethodCall("getCurrentEnv", null), reply);
        assertEquals("success \"gray\"", reply.toString());
        IKEnv.switchEnv(IKEnvironment.get("test"));
        // Index 1, because the switch on the line above first records the intending callback at
        // index 0.
        assertEquals("inke_env invokeOnFinishedCallbacks {\"currentEnv\":\"test\"}", dart.calls.get(1));
    }
}
