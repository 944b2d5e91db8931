// Stand-in for the Flutter embedding's io.flutter.Log (not served): Android's log.
package io.flutter;

public final class Log {
    private Log() {
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
