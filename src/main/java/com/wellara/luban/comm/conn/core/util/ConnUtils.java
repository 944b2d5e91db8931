/*
 * Static helpers shared by the connection layer: argument and state checks, JSON dispatch to a
 * consumer, 16-bit request sequence numbers, random strings and client ids, MD5 hex digests, and
 * Netty channel teardown. The JSON parsers log malformed input and rethrow it only when the global
 * configuration is in strict mode, so otherwise callers see no exception. genSeq and getClientId
 * keep process-wide static state behind the class lock. closeChannel removes this library's
 * handlers from the pipeline before disconnecting and closing the channel.
 */
package com.wellara.luban.comm.conn.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.codec.InkeNettyHandler;
import com.wellara.luban.comm.conn.core.constant.ResCode;
import com.wellara.luban.comm.conn.core.uint.UInt16;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xin.banana.base.Consumer;

public class ConnUtils {

    /**
     * Source for genRandomStr; each character is drawn uniformly from these 26 lowercase letters.
     */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz";

    private static final Random RANDOM = new Random();

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean expression, String errorMsg) {
        if (!expression) {
            throw new IllegalStateException(errorMsg);
        }
    }

    public static boolean isChannelActive(ChannelHandlerContext ctx) {
        return (ctx != null) && ctx.channel().isActive();
    }

    public static <T> void foreach(Iterable<? extends T> it, Consumer<T> consumer) {
        for (T t : it) {
            consumer.accept(t);
        }
    }

    /**
     * Empty or null text is ignored and the consumer is not called; otherwise the consumer runs at
     * most once, with the whole parsed object.
     */
    public static void parseJson(String text, Consumer<JSONObject> consumer) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        try {
            consumer.accept(new JSONObject(text));
        } catch (JSONException e) {
            ConnLog.e("MsgCenter", "parseJson", e);
            if (ConfigurationManager.getConfig().isStrictMode()) {
                // 不可能异常
                throw new RuntimeException("impossible", e);
            }
        }
    }

    /**
     * getJSONObject throws for an element that is not an object, which stops dispatch partway;
     * elements before it have already reached the consumer.
     */
    private static void dispatchArray(Consumer<JSONObject> consumer, JSONArray array) throws JSONException {
        int len = array.length();
        for (int i = 0; i < len; i++) {
            consumer.accept(array.getJSONObject(i));
        }
    }

    /**
     * Chooses what to pass on from the "bus_buf" key: an array goes element by element, a single
     * object goes once, and if neither is present the whole top-level object is passed. For
     * example, {"bus_buf":[{"a":1},{"b":2}]} calls the consumer twice.
     */
    public static void parseBusBufJson(String text, Consumer<JSONObject> consumer) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        ConnectionConfiguration config = ConfigurationManager.getConfig();
        // Strict mode checks only the first character, throwing IllegalStateException before any
        // parsing.
        if (config.isStrictMode()) {
            checkState(text.startsWith("[") || text.startsWith("{"));
        }

        try {
            JSONObject real = new JSONObject(text);

            JSONArray array = real.optJSONArray("bus_buf");
            if (array != null) {
                dispatchArray(consumer, array);
            } else {
                JSONObject obj = real.optJSONObject("bus_buf");
                if (obj != null) {
                    consumer.accept(obj);
                } else {
                    consumer.accept(real);
                }
            }

        } catch (JSONException e) {
            ConnLog.e("MsgCenter", "parseJson", e);
            if (config.isStrictMode()) {
                // 不可能异常
                throw new RuntimeException("impossible", e);
            }
        }
    }

    /**
     * Shared counter guarded by the class lock that genSeq takes; it is package-private, so code
     * in this package can see it.
     */
    static int seq = 0;

    /**
     * Values run from 0 to 65534. The counter is incremented first, so the first call yields 1,
     * and a count of 65535 maps to 0. If the int counter overflows past Integer.MAX_VALUE, it is
     * reset to 0 rather than going negative.
     */
    public static synchronized UInt16 genSeq() {
        seq++;
        if (seq < 0) {
            seq = 0;
        }
        return UInt16.of(seq % 65535);
    }

    /**
     * Uses time since boot rather than wall-clock time, so the difference between two calls is not
     * affected by clock changes.
     */
    public static long nowInMills() {
        return SystemClock.elapsedRealtime();
    }

    public static String genRandomStr(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    public static String md5(String text) {
        // text.getBytes() uses the platform default charset, whereas str2Bytes uses the protocol
        // encoding.
        byte[] md5Bytes = getMd5Digest().digest(text.getBytes());
        return Hex.encodeHexString(md5Bytes);
    }

    private static MessageDigest getMd5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 provider surfaces as an unchecked exception, so md5 declares no
            // checked exception.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Null futures and futures that have already finished are left alone; cancel(true) may
     * interrupt a running task.
     */
    public static void cancelFuture(Future<?> future) {
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
    }

    /**
     * Returns early if the future has no channel. Disconnect and close are each tried separately,
     * so an exception from one does not skip the other, and both log their outcome asynchronously.
     */
    public static void closeChannel(ChannelFuture f, String tag) {

        Channel ch = f.channel();

        if (ch == null) {
            return;
        }

        // Removing the library's handlers first means they do not receive the events that
        // disconnect and close send through the pipeline.
        clearPipeline(ch.pipeline());

        try {
            ChannelFuture disconnectFuture = ch.disconnect();
            disconnectFuture.addListener((ChannelFuture future) ->
                    ConnLog.d(tag, "disconnect future finish: " + future.isSuccess()));
        } catch (Exception e) {
            e.printStackTrace();
            ConnLog.e(tag, "disconnect channel", e);
        }

        try {
            ChannelFuture closeFuture = ch.close();
            closeFuture.addListener((ChannelFuture future) ->
                    ConnLog.d(tag, "close future finish:" + future.isSuccess()));
        } catch (Exception e) {
            e.printStackTrace();
            ConnLog.e(tag, "close channel", e);
        }
    }

    /**
     * Removes only handlers that are InkeNettyHandler instances and leaves all others; a null
     * pipeline does nothing.
     */
    public static void clearPipeline(ChannelPipeline pipeline) {
        if (pipeline == null) {
            return;
        }
        Iterator<String> names = pipeline.names().iterator();
        while (names.hasNext()) {
            String name = names.next();
            ChannelHandler handler = pipeline.get(name);
            if (handler instanceof InkeNettyHandler) {
                pipeline.remove(name);
            }
        }
    }

    /**
     * The result lies in [min, max): min=2 and max=5 give 2, 3 or 4. Requires min >= 0 and max >
     * min, otherwise throws IllegalArgumentException.
     */
    public static int randInt(int min, int max) {
        checkArgument(min >= 0);
        checkArgument(max > 0);
        checkArgument(max > min);
        return min + new Random().nextInt(max - min);
    }

    public static byte[] str2Bytes(String str) {
        return str.getBytes(InkeProtocol.ENCODING);
    }

    public static String bytes2Str(byte[] bytes) {
        return new String(bytes, InkeProtocol.ENCODING);
    }

    public static boolean isArrayEmpty(byte[] bytes) {
        return (bytes == null) || (bytes.length <= 0);
    }

    public static boolean isSuccess(InkeProtocol protocol) {
        return protocol.rescode.equals(ResCode.SUCCESS);
    }

    /**
     * Caches one id per uid for the life of the process; it is read and written only inside the
     * synchronized getClientId.
     */
    private static final LongSparseArray<String> sClientIdMap = new LongSparseArray<>();

    /**
     * The first call for a uid builds the id from wall time, "#", uptime, "@", the uid, "$" and a
     * random int. Later calls return that same string, so the id stays the same for a uid until
     * the process ends.
     */
    public static synchronized String getClientId(long uid) {
        String clientId = sClientIdMap.get(uid);
        if (clientId != null) {
            return clientId;
        }
        String newId = System.currentTimeMillis()
                + "#" + SystemClock.elapsedRealtime()
                + "@" + uid
                + "$" + new Random().nextInt();
        sClientIdMap.put(uid, newId);
        return newId;
    }

    /**
     * Any exception from the service lookup counts as not connected, as do a missing manager and
     * having no active network.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == cm) {
                return false;
            }
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return ((networkInfo != null) && networkInfo.isConnected());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * IOException from close is swallowed; other exceptions still propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

}
