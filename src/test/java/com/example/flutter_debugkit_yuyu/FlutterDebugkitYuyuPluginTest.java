package com.example.flutter_debugkit_yuyu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.example.fixtime.Dart;
import com.example.fixtime.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterDebugkitYuyuPluginTest {
    @Test
    public void debugTypeIsTheManifestsEnvType() {
        Dart dart = new Dart(null);
        MainActivity activity = Dart.launch(new Intent());
        assertEquals("success 2", dart.call(activity, "flutter_debugkit_yuyu", "getDebugType", null).toString());
        assertEquals("notImplemented", dart.call(activity, "flutter_debugkit_yuyu", "getPlatformVersion", null).toString());
    }
}
