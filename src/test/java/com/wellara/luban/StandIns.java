package com.wellara.luban;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.standin.ConnConfigServer;
import com.wellara.luban.standin.LongConnServer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.notification.Failure;

/**
 * The two stand-in servers on loopback, started once: the config server gives the long-connection server's
 * address, and CONN_CONFIG_PORT points the app's config URL at it. Call before MyApp starts (e.g. in @BeforeClass).
 */
public final class StandIns {
    public static LongConnServer conn;
    public static ConnConfigServer config;
    public static int connPort;

    private StandIns() {
    }

    public static synchronized void start() throws Exception {
        if (conn == null) {
            conn = new LongConnServer();
            connPort = conn.start(0);
            config = new ConnConfigServer("127.0.0.1:" + connPort);
            System.setProperty("CONN_CONFIG_PORT", String.valueOf(config.start(0)));
        }
    }

    /**
     * For a main method: runs the class's tests (under Robolectric) and exits with their outcome.
     */
    public static void runAndExit(Class<?> tests) {
        org.junit.runner.Result result = new JUnitCore().run(tests);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Polls cond while the main looper (and with it SystemClock) keeps pace with real time.
     */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A callback's outcome: code 0 on success.
     */
    public static final class Result implements Callback {
        public volatile Integer code;
        public volatile JSONObject json;

        @Override
        public void onFail(int code, Throwable cause, JSONObject result) {
            this.json = result;
            this.code = code;
        }

        @Override
        public void onSuccess(JSONObject result) {
            this.json = result;
            this.code = 0;
        }
    }
}
