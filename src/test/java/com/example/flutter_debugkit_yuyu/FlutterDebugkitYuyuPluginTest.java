/*
 * Drives the flutter_debugkit_yuyu channel through a launched MainActivity, then registers the
 * plugin a second way. The Registrar path uses its own DartExecutor, so its answer is read from a
 * separate Reply. getDebugType answers 2 on both paths, and getPlatformVersion is reported as not
 * implemented.
 */
package com.example.flutter_debugkit_yuyu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.example.fixtime.Dart;
import com.example.fixtime.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterDebugkitYuyuPluginTest {
    @Test
    public void debugTypeIsTheManifestsEnvType() {
        Dart dart = new Dart(null);
        MainActivity activity = Dart.launch(new Intent());
        // A Reply's text is the outcome word followed by the value, so "success 2" means the
        // method returned the number 2.
        assertEquals("success 2", dart.call(activity, "flutter_debugkit_yuyu", "getDebugType", null).toString());
        assertEquals("notImplemented", dart.call(activity, "flutter_debugkit_yuyu", "getPlatformVersion", null).toString());

        // Registered through the older path, it answers the same.
        DartExecutor messenger = new DartExecutor();
        FlutterDebugkitYuyuPlugin.registerWith(new PluginRegistry.Registrar() {
            @Override
            public Activity activity() {
                return activity;
            }

            @Override
            public Context context() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }

            // The listener is dropped and the registrar itself is returned, so no permission
            // result reaches the plugin on this path; getDebugType needs none.
            @Override
            public PluginRegistry.Registrar addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
                return this;
            }
        });
        // A standalone Reply collects the messenger's answer so it can be compared as text, like
        // the results of dart.call.
        Dart.Reply reply = new Dart.Reply(null);
        messenger.callFromDart("flutter_debugkit_yuyu", "getDebugType", null, reply);
        assertEquals("success 2", reply.toString());
    }
}
