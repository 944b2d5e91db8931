/*
 * main passes the uid and text through system properties because StandIns.runAndExit runs the test
 * class, whose method takes no arguments. The test then performs each step in turn and uses await
 * to poll until a callback or counter shows that the step finished. A MessageCenter observer
 * counts QoS messages and a push listener counts pushes, so the server-side pushes can be awaited.
 */
package com.wellara.luban;

import static com.wellara.luban.StandIns.await;

import com.wellara.luban.StandIns.Result;
import com.wellara.luban.comm.api.LuBanComm;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.msgcenter.MessageCenter;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.extend.send.Msg;
import com.wellara.luban.comm.facade.InKeConnClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * LuBan as a caller uses it, under Robolectric: the stand-in servers on loopback, MyApp (LBLauncher and
 * InkePushManager), then start with a uid, a send, a subscribe, a QoS message and a push from the server, logout.
 * The uid and the message text come from the arguments, else from the first two lines of standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args) throws Exception {
        // With fewer than two arguments, both values come from standard input; a missing line
        // leaves null there, and trimming it then throws.
        if (args.length < 2) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            args = new String[]{in.readLine(), in.readLine()};
        }
        // Only the uid is trimmed, because Long.parseLong rejects surrounding spaces; the text is
        // kept as given.
        System.setProperty("example.uid", args[0].trim());
        System.setProperty("example.text", args[1]);
        StandIns.runAndExit(Example.class);
    }

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void run() throws Exception {
        long uid = Long.parseLong(System.getProperty("example.uid"));
        String text = System.getProperty("example.text");
        InKeConnClient client = LuBanComm.getInstance().getClient();
        // The observer counts only JSON carrying a "qos" key, so the later plain push does not
        // change the QoS count.
        MessageCenter messages = new MessageCenter();
        AtomicInteger qos = new AtomicInteger();
        messages.addMsgObserver(json -> {
            if (json.has("qos")) {
                System.out.println("qos message: " + json);
                qos.incrementAndGet();
            }
        });
        AtomicInteger pushes = new AtomicInteger();
        LuBanComm.getInstance().getPushListeners().add((context, channelType, msg) -> {
            System.out.println("push (channel " + channelType + "): " + msg);
            pushes.incrementAndGet();
        });

        // The Result's code stays null until the login callback fills it, which is what await
        // polls for.
        Result login = new Result();
        client.start(UInt64.of(uid), login);
        await(() -> login.code != null);
        System.out.println("start " + uid + ": " + login.code + " " + login.json + ", connected to " + client.getConnectedAddr());
        // messages is registered with the client only after start, so later messages from the
        // server reach its observer.
        client.registerConnStateObserver(messages);

        // A one-element array lets the send callback hand its data out of the lambda; await then
        // waits for it to be set.
        JSONObject[] reply = new JSONObject[1];
        client.send(new Msg(Cmd.COMMON, new JSONObject().put("text", text), (code, msg, data) -> {
            System.out.println("send: " + code + " " + data);
            reply[0] = data;
        }));
        await(() -> reply[0] != null);

        Result sub = new Result();
        client.subscribe("room-" + uid, sub);
        await(() -> sub.code != null);
        System.out.println("subscribe room-" + uid + ": " + sub.code + " " + sub.json);

        StandIns.conn.pushQos(1, "qos-" + uid, new JSONObject().put("qos", 1).put("text", text), true);
        // Waits until the observer has seen exactly one QoS message and the server holds no
        // unacknowledged QoS, meaning the client acknowledged it.
        await(() -> qos.get() == 1 && StandIns.conn.unackedQos() == 0);
        System.out.println("qos message acked");

        // This message has no "qos" key, so it goes only to the push listeners, and await waits
        // for the first push.
        StandIns.conn.pushMsgs(new JSONArray().put(new JSONObject().put("taskid", "task-" + uid).put("text", text)));
        await(() -> pushes.get() == 1);

        client.logout();
        // Prints the uid and connection status that remain after logout, before shutdown ends the
        // client.
        System.out.println("logout: uid " + client.getUid() + ", status " + client.getConnection().getConnectStatus());
        client.shutdown();
    }
}
