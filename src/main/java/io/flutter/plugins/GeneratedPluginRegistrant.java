package io.flutter.plugins;

import androidx.annotation.NonNull;

import com.example.flutter_debugkit_yuyu.FlutterDebugkitYuyuPlugin;
import com.wellara.inke_env.InkeEnvPlugin;
import com.wellara.inke_location.InkeLocationPlugin;
import com.wellara.inke_log.InkeLogPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plug-ins with the engine. FlutterActivity calls this from its default
 * configureFlutterEngine.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new FlutterDebugkitYuyuPlugin());
    flutterEngine.getPlugins().add(new InkeEnvPlugin());
    flutterEngine.getPlugins().add(new InkeLogPlugin());
    flutterEngine.getPlugins().add(new InkeLocationPlugin());
  }
}
