/*
 * Hosts the Flutter UI and passes Android launch state to Dart. FlutterActivity's onCreate runs
 * configureFlutterEngine, which creates both method channels and adds CommonPlugin, so the
 * channels exist by the time the rest of onCreate runs. onCreate then exposes a VIEW intent's URI
 * to Dart, asks Dart for a channel string to pre-initialize UMConfigure, and hands the intent to
 * Fluwx.
 */
package com.example.fixtime

import android.content.Intent
import android.os.Bundle
import com.example.fixtime.plugin.CommonPlugin
import com.jarvan.fluwx.handlers.FluwxRequestHandler
import com.umeng.commonsdk.UMConfigure
import io.flutter.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity(){

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        mMethodChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "uni_links/messages");

        mChannelInfoChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger,"inke_channelinfo");


        flutterEngine.plugins.add(CommonPlugin());
    }

    /**
     * Both channels stay null until configureFlutterEngine runs, and the null-checked calls below
     * do nothing while they are null.
     */
    private var mChannelInfoChannel: MethodChannel? = null
    private var mMethodChannel: MethodChannel? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntentAppLink();

        // Native calls Dart here, so the answer arrives asynchronously. A non-null success value
        // is passed as text, error or notImplemented passes an empty string, and a null success
        // makes no preInit call.
        mChannelInfoChannel?.invokeMethod("getChannelInfoCc", HashMap<String, String>(), object : MethodChannel.Result{
            override fun success(result: Any?) {
                result?.also { UMConfigure.preInit(applicationContext,"YOUR_UMENG_APP_KEY", result.toString()) }
            }

            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                UMConfigure.preInit(applicationContext,"YOUR_UMENG_APP_KEY","")
            }

            override fun notImplemented() {
                UMConfigure.preInit(applicationContext,"YOUR_UMENG_APP_KEY","")
            }
        })

        FluwxRequestHandler.handleRequestInfoFromIntent(intent);

    }



    private fun handleIntentAppLink() {
        try {
            val appLinkAction = intent.action
            var uri =  intent.data

            Log.i("MainActivity ", "=======> appLinkAction=" + appLinkAction)
            Log.i("MainActivity ", "=======> appLinkData=" + uri)

            // Only a VIEW intent with data registers a handler. A link launch makes getInitialLink
            // return that URI's text, while a plain launcher start leaves the channel without a
            // handler.
            if (Intent.ACTION_VIEW == appLinkAction && uri != null) {
                Log.i("MainActivity ", "=======> uri=" + uri)
                mMethodChannel?.setMethodCallHandler { call, result ->
                    Log.i("MainActivity ", " =======> call.method=" + call.method)
                    if (call.method == "getInitialLink") {
                        result.success(uri.toString());
                    } else {
                        result.notImplemented();
                    }
                }
            }

        } catch (e: Exception) {
            // Exceptions are printed and swallowed, so onCreate still goes on to the channel-info
            // call.
            e.printStackTrace()
        }
    }
}
