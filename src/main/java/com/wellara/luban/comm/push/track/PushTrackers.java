package com.wellara.luban.comm.push.track;

import android.content.Context;

import com.meelive.ingkee.tracker.Trackers;
import com.wellara.luban.comm.push.log.PushLog;
import com.wellara.luban.comm.push.utils.BuildProps;

import org.json.JSONObject;

/**
 * 推送埋点
 */
public class PushTrackers {

    private static final String TAG = "PushTrackers";

    /**
     * A push message received, tracked as push_log with the channel it came from and the device's
     * ROM.
     */
    public static class PushLogEvent {
        public String from;
        public String taskid;
        public String brand;
        public String model;
        public String rom;
        public String rom_version;
    }

    /**
     * Logs and tracks one push message; from is the channel type, as PushLog lists them.
     */
    public static void sendPushLog(Context context, String from, JSONObject json) {
        PushLog.i(TAG, "from=" + from + ", msg=" + json);
        BuildProps.RomInfo romInfo = BuildProps.getRomInfo();
        PushLogEvent event = new PushLogEvent();
        event.from = from;
        event.taskid = json.optString("taskid");
        event.brand = romInfo.brand;
        event.model = romInfo.model;
        event.rom = romInfo.rom;
        event.rom_version = romInfo.version;
        Trackers.getInstance().sendTrackData(event, "push_log", "quality", false);
    }
}
