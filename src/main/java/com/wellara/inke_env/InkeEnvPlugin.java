/*
 * Bridges the "inke_env" Flutter method channel to the IKEnv environment library: Dart calls are
 * dispatched by name to IKEnv queries or to an environment switch, and IKEnv change events are
 * pushed back to Dart over the same channel. Attaching to the engine only stores the channel and
 * the application context. The first method call runs lazyInit, which initializes IKEnv and
 * registers the single observer. Detaching unregisters that observer and clears the init flag, so
 * the next attach-and-call cycle initializes again.
 */
package com.wellara.inke_env;

import android.content.Context;

import androidx.annotation.NonNull;

import com.meelive.ingkee.ikenv.IKEnv;
import com.meelive.ingkee.ikenv.environment.IKEnvironment;
import com.meelive.ingkee.ikenv.observer.IKEnvChangedObserver;
import com.meelive.ingkee.logger.IKLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InkeEnvPlugin implements FlutterPlugin, MethodCallHandler {
    private static final String TAG = "InkeEnvPlugin";
    /**
     * One observer instance for the plugin's whole lifetime, built at field initialization, so the
     * register and unregister calls in init and onDetachedFromEngine always refer to the same
     * object.
     */
    private final IKEnvChangedObserver mObserver = generateEnvChangedObserver();
    //延迟初始化
    private boolean isInit = false;
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel mChannel;
    /**
     * Captured when the plugin attaches to the engine; lazyInit refuses to initialize while it is
     * still null.
     */
    private Context mApplicationContext;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        mChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_env");
        mChannel.setMethodCallHandler(this);
        mApplicationContext = flutterPluginBinding.getApplicationContext();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        String methodName = call.method;
        // A null method name is answered before lazy initialization, so such a call never triggers
        // IKEnv.init.
        if (methodName == null) {
            result.notImplemented();
            return;
        }

        //对于所有的插件方法，首先进行延迟初始化
        if(!lazyInit(result)) return;

        switch (methodName) {
            case "getPlatformVersion":
                result.success("Android " + android.os.Build.VERSION.RELEASE);
                break;
            case "getCurrentEnv":
                getCurrentEnv(result);
                break;
            case "getDefaultEnv":
                getDefaultEnv(result);
                break;
            case "getCurrentEnvConfig":
                getCurrentEnvConfig(result);
                break;
            case "supportEnvList":
                getSupportEnvList(result);
                break;
            case "switchEnv":
                switchEnv(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Returns false only while uninitialized and without a stored context; once isInit is true,
     * later calls skip the context check entirely.
     */
    private boolean lazyInit(@NonNull Result result) {
        if (!isInit) {
            if (mApplicationContext == null) {
                result.error("", "初始化失败，无法获取context", "初始化失败，无法获取context");
                return false;
            }
            init(mApplicationContext);
            isInit = true;
        }
        return true;
    }


    /**
     * 初始化 ikenv
     */
    private void init(Context appContext) {
        IKEnv.init(appContext);
        // Removing mObserver before adding it means a repeated init, after a detach and a new
        // attach, starts from a removal instead of adding the same observer again.
        IKEnv.unregisterEnvChangedObserver(mObserver);
        IKEnv.registerEnvChangedObserver(mObserver);
        IKLog.i(TAG, "InkeEnvPlugin init");
    }


    private void getCurrentEnvConfig(Result result) {
        Map<String, Object> config = IKEnv.getCurrentEnvConfig();
        // A null config is replaced with an empty map, so Dart receives {} rather than null.
        if(config == null) {
            config = new HashMap<>();
        }
        result.success(config);
    }

    private void getSupportEnvList(Result result) {
        Set<String> supportEnvs = IKEnv.getSupportEnvList();
        // The set is copied into a list because the standard method codec encodes lists and maps
        // but not sets.
        result.success(new ArrayList<>(supportEnvs));
    }

    private void getCurrentEnv(Result result) {
        result.success(IKEnv.getCurrentEnv().getName());
    }

    private void getDefaultEnv(Result result) {
        result.success(IKEnv.geDefaultEnv().getName());
    }

    private void switchEnv(MethodCall call, Result result) {
        // Dart passes the name under the key "env". success(true) is sent as soon as switchEnv
        // returns, and the progress of the change arrives separately through the observer
        // callbacks.
        String env = call.argument("env");
        if (env != null) {
            IKEnv.switchEnv(IKEnvironment.get(env));
            result.success(true);
        } else {
            result.error("", "env字段不能为null", "");
        }
    }

    private IKEnvChangedObserver generateEnvChangedObserver() {
        return new IKEnvChangedObserver() {
            @Override
            public void onIntending(IKEnvironment currentEnv, IKEnvironment upcomingEnv) {
                // Dart receives the names of both environments under the keys currentEnv and
                // upcomingEnv.
                Map callArgs = new HashMap<String, String>();
                callArgs.put("currentEnv", currentEnv.getName());
                callArgs.put("upcomingEnv", upcomingEnv.getName());
                mChannel.invokeMethod("invokeOnIntendingCallbacks", callArgs);
            }

            @Override
            public void onFinished(IKEnvironment currentEnv) {
                Map callArgs = new HashMap<String, String>();
                // Only the environment now in effect is sent, under the key currentEnv.
                callArgs.put("currentEnv", currentEnv.getName());
                mChannel.invokeMethod("invokeOnFinishedCallbacks", callArgs);
            }
        };
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        mChannel.setMethodCallHandler(null);
        mChannel = null;
        // The observer would call the gone channel; the first call after a new attach
        // registers it again.
        IKEnv.unregisterEnvChangedObserver(mObserver);
        // With isInit cleared, the first call after a new attach runs init again and registers the
        // observer once more.
        isInit = false;
    }
}
