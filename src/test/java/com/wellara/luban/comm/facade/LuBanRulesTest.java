/*
 * Runs the connection-config refresh against the StandIns config answers and checks four things:
 * the failure status each bad answer gives, which failures get tracked, which addresses survive
 * parsing, and that a pass-through push reaches listeners once. refresh blocks until the
 * executor's callback reports, and trackedCodes reads the tracker's records. Both rely on setUp
 * clearing the records before each test. They also rely on tearDown restoring the port property,
 * the config answers, the client cache and the push listeners on the shared singletons.
 */
package com.wellara.luban.comm.facade;

import static com.wellara.luban.StandIns.await;
import static com.wellara.luban.comm.facade.LuBanJobsTest.tracked;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.meelive.ingkee.json.Jsons;
import com.meelive.ingkee.tracker.Trackers;
import com.wellara.luban.StandIns;
import com.wellara.luban.comm.adapter.config.ConnConfigRefreshCallback;
import com.wellara.luban.comm.adapter.config.ConnConfigRefreshExecutor;
import com.wellara.luban.comm.adapter.network.ConnConfigResponse;
import com.wellara.luban.comm.api.LuBanComm;
import com.wellara.luban.comm.facade.config.ConnConfig;
import com.wellara.luban.comm.push.handler.passthrough.PassThroughHandler;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the LuBan jobs rest on: config-refresh failure codes and their tracking, address parsing, push dedupe.
 */
@RunWith(RobolectricTestRunner.class)
public class LuBanRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnConfigRefreshExecutor executor = ConnConfigRefreshExecutor.getInstance();
    /**
     * Read once per instance so tearDown can put back the port that the closed-socket step
     * overrides.
     */
    private final String port = System.getProperty("CONN_CONFIG_PORT");

    /**
     * Runs once before any test of the class, since every refresh below needs StandIns started.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Before
    public void setUp() {
        // Cleared so trackedCodes sees only the events of the current test.
        Trackers.getInstance().records.clear();
    }

    @After
    public void tearDown() {
        System.setProperty("CONN_CONFIG_PORT", port);
        StandIns.config.failWithStatus(0);
        StandIns.config.answerWith(null);
        // The client and push listeners belong to the LuBanComm singleton, so they are cleared to
        // keep one test's state out of the next. Cached addresses decide whether a failure is
        // tracked, as the first test shows.
        LuBanComm.getInstance().getClient().cleanCache();
        LuBanComm.getInstance().getPushListeners().clear();
    }

    /** One refresh: the callback's status (0 on success) and, on success, the config. */
    private Object[] refresh() {
        // Slot 0 holds the status and slot 1 the config; slot 0 stays null until a callback runs,
        // which is what await polls for.
        Object[] outcome = new Object[2];
        executor.refreshConfig(new ConnConfigRefreshCallback() {
            @Override
            public void onFailed(int status, String msg) {
                outcome[0] = status;
            }

            @Override
            public void onSuccess(ConnConfig connConfig) {
                // The config is stored before the status, so once await sees slot 0 set, slot 1 is
                // already filled.
                outcome[1] = connConfig;
                outcome[0] = 0;
            }
        });
        await(() -> outcome[0] != null);
        return outcome;
    }

    /** The failure codes of the tracked config failures, in order. */
    private static String trackedCodes() throws Exception {
        StringBuilder codes = new StringBuilder();
        for (JSONObject event : tracked("link_config_prime_refresh_failed")) {
            codes.append(event.getInt("failed_code")).append(' ');
        }
        // Codes are joined with spaces and trimmed, so no tracked events gives an empty string.
        return codes.toString().trim();
    }

    @Test
    public void refreshFailuresGiveTheirCodesAndAreTrackedWithoutAddresses() throws Exception {
        // With addresses cached a failure is not tracked.
        assertEquals(0, refresh()[0]);
        StandIns.config.failWithStatus(500);
        assertEquals(1002, refresh()[0]);
        assertEquals("", trackedCodes());

        // With no addresses cached, the same 500 failure is now tracked.
        LuBanComm.getInstance().getClient().cleanCache();
        assertEquals(1002, refresh()[0]);
        StandIns.config.failWithStatus(0);
        // A dm_error other than 0 reports 1002, the same as an HTTP failure.
        StandIns.config.answerWith("{\"dm_error\":7,\"error_msg\":\"denied\"}");
        assertEquals(1002, refresh()[0]);
        StandIns.config.answerWith("{\"dm_error\":0,\"single_ips\":[]}");
        assertEquals(1003, refresh()[0]);
        StandIns.config.answerWith("not json");
        assertEquals(1003, refresh()[0]);
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
        // refresh cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("CONN_CONFIG_PORT", String.valueOf(closed.getLocalPort()));
        }
        assertEquals(1001, refresh()[0]);
        // With no active network the callback still gets 1001, but the tracked code is 1000, as
        // the last entry of the expected string shows.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(1001, refresh()[0]);
        assertEquals("1002 1002 1003 1003 1001 1000", trackedCodes());
        // Stopped, a refresh fails with 1 at once.
        executor.stopRefreshConfig();
        assertEquals(1, refresh()[0]);
    }

    @Test
    public void parseConnConfigKeepsWellFormedAddressesOnly() throws Exception {
        String body = "{\"single_ips\":[\"127.0.0.1:7001\",\"127.0.0.1\",\"127.0.0.1:x\",\"\",\"a:1:2\"],"
                + "\"link_ipv6s\":[{\"ipv6\":\"::1\",\"port\":\"7002\"},{\"ipv6\":\"::1\"},{\"ipv6\":\"\",\"port\":\"7003\"},null],"
                + "\"link_session\":5,\"uaconnect_timeout\":4}";
        StandIns.config.answerWith(body);
        ConnConfig config = (ConnConfig) refresh()[1];
        assertEquals(1, config.host.size());
        assertEquals("127.0.0.1", config.host.get(0).ip);
        assertEquals(7001, config.host.get(0).port);
        assertEquals(1, config.hostV6.size());
        assertEquals(7002, config.hostV6.get(0).port);
        assertEquals(config.host.get(0).createTime, config.hostV6.get(0).createTime);
        assertEquals(5, config.link_session);
        // uaconnect_timeout from the body lands in connect_timeout.
        assertEquals(4, config.connect_timeout);
        // The response, link addresses and all, can go into a Bundle or Intent as a Serializable.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(Jsons.parseJson(body, ConnConfigResponse.class));
    }

    @Test
    public void passThroughDeliversEachTaskOnce() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        LuBanComm.getInstance().getPushListeners().add((context, channelType, msg) -> received.add(channelType + " " + msg.optString("taskid")));
        // nanoTime makes the task id new on each run, so dedupe state left from earlier handling
        // cannot drop it.
        String task = "p" + System.nanoTime();
        // The second message repeats the id and must be dropped; the empty id, the non-JSON text
        // and the empty string must not be delivered either.
        for (String msg : new String[]{"{\"taskid\":\"" + task + "\"}", "{\"taskid\":\"" + task + "\",\"again\":1}", "{\"taskid\":\"\"}", "not json", ""}) {
            PassThroughHandler.handle(app, 6, msg);
        }
        // Delivery is checked only after the main looper has run what was posted to it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("6 " + task), received);
        assertEquals(1, tracked("push_log").size());
        // The tracked push records the channel type 6 as its from field.
        assertEquals("6", tracked("push_log").get(0).getString("from"));
    }
}
