// Stand-in for the Flutter embedding's DartExecutor (not served): the engine's messenger and the Dart side a run drives.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** The Dart program that new engines run: it answers the calls Android makes into Dart; without one they get notImplemented. */
    public static DartSide program;

    private final DartSide dartSide = program;
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.Result reply = result != null ? result : new MethodChannel.Result() {
            @Override
            public void success(Object value) {
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void notImplemented() {
            }
        };
        if (dartSide == null) {
            reply.notImplemented();
        } else {
            dartSide.onMethodCall(channel, call, reply);
        }
    }

    /**
     * Calls a channel's Android handler as Dart does: a channel without one answers notImplemented, and a handler
     * that throws answers the error "error" with the exception's message.
     */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }

    public interface DartSide {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result result);
    }
}
