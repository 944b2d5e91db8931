package com.wellara.luban.comm.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.rsa.InKeRsaManager;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.facade.config.DefaultConnFactory;
import com.wellara.luban.comm.facade.config.GidCacheManager;
import com.wellara.luban.standin.LongConnServer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The connection jobs against the stand-in server, through ConnManager and Connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnJobsTest {
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2);
    private final LongConnServer server = new LongConnServer();
    private ConnectionConfiguration config;
    private ConnManager manager;
    private int port;

    static final class Result implements Callback {
        volatile Integer code;
        volatile JSONObject json;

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

    /**
     * Polls cond while the main looper (and with it SystemClock) keeps pace with real time.
     */
    static void await(BooleanSupplier cond) {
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

    @Before
    public void setUp() throws Exception {
        port = server.start(0);
        ConfigurationManager.getInstance().init(RuntimeEnvironment.getApplication());
        config = new ConnectionConfiguration();
        config.executorService = EXECUTOR;
        config.ipProvider = () -> new ConnSocketAddress("127.0.0.1", port, 0);
        config.rsaManager = new InKeRsaManager(RuntimeEnvironment.getApplication());
        config.atomInfoProvider = () -> new JSONObject(java.util.Collections.singletonMap("cv", "test"));
        config.apkSession = UInt32.of(7);
        config.isStrictMode = true;
        ConfigurationManager.getInstance().configure(config);
    }

    @After
    public void tearDown() {
        if (manager != null && manager.getConnection() != null) {
            manager.shutdown();
        }
        server.stop();
    }

    private Result login(long uid) {
        manager = new ConnManager(new DefaultConnFactory(false), null);
        Result result = new Result();
        manager.connect(UInt64.of(uid), result, null);
        await(() -> result.code != null);
        return result;
    }

    @Test
    public void L1_connectHandshakeLogin() throws Exception {
        Result result = login(42);
        assertEquals(Integer.valueOf(0), result.code);
        String gid = result.json.getString("gid");
        assertEquals(gid, GidCacheManager.getGid(42));
        await(() -> manager.getConnection().getConnectStatus() == 6);
        assertTrue(manager.isLogin());

        Result second = new Result();
        manager.connect(UInt64.of(42), second, null);
        assertEquals(Integer.valueOf(2001), second.code);
    }
}
