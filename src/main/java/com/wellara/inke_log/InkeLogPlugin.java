/*
 * Bridges a Flutter method channel named "inke_log" to the IKLog logger. Each call arrives in
 * onMethodCall and is dispatched on its method name. "init" builds an IKLogConfig from the call's
 * map arguments and starts IKLog with the current Application. The five level methods forward the
 * argument's string form to the matching IKLog call, and "getLogPath" reports the configured or
 * fallback log directory. The channel is created on attach and its handler is cleared on detach.
 */
package com.wellara.inke_log;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import com.meelive.ingkee.logger.IKLog;
import com.meelive.ingkee.logger.config.IKLogConfig;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class InkeLogPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

  private static final String METHOD_PLATFORM_VERSION = "getPlatformVersion";
  private static final String METHOD_INIT = "init";
  private static final String METHOD_LOG_V = "v";
  private static final String METHOD_LOG_D = "d";
  private static final String METHOD_LOG_I = "i";
  private static final String METHOD_LOG_W = "w";
  private static final String METHOD_LOG_E = "e";
  private static final String METHOD_GET_LOGPATH = "getLogPath";

  private MethodChannel channel;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // The channel name must match the one used by the Dart side, or calls never reach this
    // handler.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_log");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method){
      case METHOD_GET_LOGPATH:
        // A null config is read as IKLog not yet initialized, and is reported as an error with
        // code "-1" instead of a path.
        if (IKLog.getLoggerConfig() != null){
          if (!TextUtils.isEmpty(IKLog.getLoggerConfig().logPath)){
            result.success(IKLog.getLoggerConfig().logPath);
          }else {
            // When no logPath was configured, a fallback path is built from the app's files
            // directory, giving e.g. ".../files/log".
            result.success(getApplication().getFilesDir() + "/log");
          }
        }else {
          result.error(String.valueOf(-1), "You should init IKLog first!", "You should init IKLog first!");
        }
        break;
      case METHOD_LOG_V:
        // A null argument answers false rather than an error, and any non-null argument is logged
        // through its toString().
        if (call.arguments != null){
          IKLog.v(call.arguments.toString());
          result.success(true);
        }else {
          result.success(false);
        }
        break;
      case METHOD_LOG_D:
        if (call.arguments != null){
          IKLog.d(call.arguments.toString());
          result.success(true);
        }else {
          result.success(false);
        }
        break;
      case METHOD_LOG_I:
        if (call.arguments != null){
          IKLog.i(call.arguments.toString());
          result.success(true);
        }else {
          result.success(false);
        }
        break;
      case METHOD_LOG_W:
        if (call.arguments != null){
          IKLog.w(call.arguments.toString());
          result.success(true);
        }else {
          result.success(false);
        }
        break;
      case METHOD_LOG_E:
        if (call.arguments != null){
          IKLog.e(call.arguments.toString());
          result.success(true);
        }else {
          result.success(false);
        }
        break;
      case METHOD_INIT:
        if (call.arguments != null){
          IKLogConfig config = new IKLogConfig();
          // Each key is copied only when present, so absent keys keep IKLogConfig's defaults;
          // argument() casts to the field's type, so a value of the wrong type fails at the
          // assignment.
          if (call.argument("bizName") != null){
            config.bizName = call.argument("bizName");
          }
          if (call.argument("cachePath") != null){
            config.cachePath = call.argument("cachePath");
          }
          if (call.argument("logPath") != null){
            config.logPath = call.argument("logPath");
          }
          if (call.argument("logLevel") != null){
            config.logLevel = call.argument("logLevel");
          }
          if (call.argument("namePrefix") != null){
            config.namePreFix = call.argument("namePrefix");
          }
          if (call.argument("showLog") != null){
            config.showLog = call.argument("showLog");
          }
          if (call.argument("maxLogSize") != null){
            config.maxLogSize = call.argument("maxLogSize");
          }
          IKLog.init(getApplication(), config, null);
          result.success(true);
        }else {
          result.error(String.valueOf(-1), "arguments can not be null!", "arguments can not be null!");
        }
        break;
      case METHOD_PLATFORM_VERSION:
        // Answers with the OS release, e.g. "Android 13".
        result.success("Android " + android.os.Build.VERSION.RELEASE);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  /**
   * Finds the Application by reflectively calling the static ActivityThread.currentApplication();
   * any reflection failure is printed and yields null.
   */
  private Application getApplication() {
    Application application = null;
    try {
      application = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
      if (application != null) {
        return application;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
