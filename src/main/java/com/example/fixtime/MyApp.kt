/*
 * Stores the base context in appContext during attachBaseContext, which runs before onCreate, so
 * CommonPlugin can read it later. onCreate then initializes LBLauncher, then InkePushManager.
 */
package com.example.fixtime

import android.content.Context
import com.wellara.luban.launcher.LBLauncher
import com.wellara.luban_comm.InkePushManager
import io.flutter.app.FlutterApplication

class MyApp : FlutterApplication() {


    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        appContext = base
    }

    override fun onCreate() {
        super.onCreate()
        LBLauncher.getInstance().initBeforeAppCreated(applicationContext)
        InkePushManager.getInstance().init()
    }

    companion object {
        var appContext: Context? = null;
    }
}
