/*
 * Serves the Dart method channel named by NAME, where afterAgree is the only supported call.
 * onAttachedToEngine creates the channel and makes this object its handler. afterAgree sets up the
 * WeChat API through Fluwx using MyApp.appContext, then answers success with null.
 */
package com.example.fixtime.plugin

import android.util.Log
import com.example.fixtime.MyApp
import com.jarvan.fluwx.handlers.WXAPiHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class CommonPlugin : FlutterPlugin, MethodCallHandler {

    companion object {
        const val NAME = "com.lingxi.fixtime.CommonChannel";
    }

    private var mChannel :MethodChannel? = null;
    private var mFlutterPluginBinding: FlutterPluginBinding? = null;

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        mFlutterPluginBinding = flutterPluginBinding;
        mChannel = MethodChannel(flutterPluginBinding.binaryMessenger, CommonPlugin.NAME);
        mChannel?.setMethodCallHandler(this);
    }

    /**
     * Only the handler is removed here. The channel and binding fields keep their last values
     * until the next attach.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        mChannel?.setMethodCallHandler(null);
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Any method other than afterAgree is not implemented.
        if (call.method == "afterAgree") {
            onAfterAgree();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }


    /**
     * If MyApp.appContext is still null, setup is skipped, yet onMethodCall still reports success
     * to Dart.
     */
    private fun onAfterAgree() {
        Log.d("debug", "Execute after agree")

        MyApp.appContext?.also {
            WXAPiHandler.setupWxApi("YOUR_WECHAT_APP_ID", it)
        }

    }
}
