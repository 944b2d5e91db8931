// Stand-in for the Flutter embedding's BinaryMessenger (not served): method calls pass as objects, no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Installs (or with null removes) the Android handler of a channel's calls from Dart. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from Android into Dart; the reply goes to result, which may be null. */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result result);
}
