/*
 * Reports to Dart an integer environment type read from the manifest meta-data under
 * YUYU_ENV_TYPE. onAttachedToEngine stores the application context and opens the
 * flutter_debugkit_yuyu channel. onMethodCall answers getDebugType from that context and returns
 * notImplemented for every other method. registerWith gives the older embedding the same behavior
 * on a new instance.
 */
package com.example.flutter_debugkit_yuyu

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

class FlutterDebugkitYuyuPlugin: FlutterPlugin, MethodCallHandler {

  private lateinit var channel : MethodChannel
  /**
   * Set by onAttachedToEngine or by registerWith before this instance becomes a handler, because
   * onMethodCall needs it to reach the PackageManager.
   */
  private lateinit var context: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    this.context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "flutter_debugkit_yuyu")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
      if (call.method == "getDebugType") {
          val packageManager: PackageManager = context.getPackageManager()
          // GET_META_DATA is needed for metaData to be filled in. Bundle.getInt returns 0 for an
          // absent key, so a manifest without the entry reports 0.
          val applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
          // Environment type read from the manifest meta-data
          val currentEnv = applicationInfo.metaData.getInt("YUYU_ENV_TYPE")
          Log.i("FlutterDebugkitYuyuPlugin", " 当前环境: currentEnv=${currentEnv}")
          result.success(currentEnv)
      } else {
          result.notImplemented()
      }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  companion object {
    /**
     * This is the older registration path. It uses the same channel name, but onAttachedToEngine
     * is not called on it, so the context is set here.
     */
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      val channel = MethodChannel(registrar.messenger(), "flutter_debugkit_yuyu")
      channel.setMethodCallHandler(FlutterDebugkitYuyuPlugin().apply { context = registrar.context() })
    }


  }
}
