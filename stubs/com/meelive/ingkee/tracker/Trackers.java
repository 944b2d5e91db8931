// Stand-in for the Inke tracker SDK (analytics, not served): each entity is kept as JSON in memory and logged.
package com.meelive.ingkee.tracker;

import com.google.gson.Gson;
import com.meelive.ingkee.logger.IKLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Trackers {
    private static final String TAG = "Trackers";
    private static final Trackers INSTANCE = new Trackers();
    private final Gson gson = new Gson();

    /**
     * Every event sent, oldest first, for whoever inspects what was tracked.
     */
    public final List<Record> records = new CopyOnWriteArrayList<>();

    public static final class Record {
        public final String eventId;
        public final String type;
        public final boolean immediately;
        public final String json;

        Record(String eventId, String type, boolean immediately, String json) {
            this.eventId = eventId;
            this.type = type;
            this.immediately = immediately;
            this.json = json;
        }

        @Override
        public String toString() {
            return eventId + "/" + type + (immediately ? "!" : "") + " " + json;
        }
    }

    private Trackers() {
    }

    public static Trackers getInstance() {
        return INSTANCE;
    }

    /**
     * The event id comes from the entity's class name without its "Track" prefix, in snake case:
     * TrackLinkCaLogout gives "link_ca_logout".
     */
    public void sendTrackData(Object entity) {
        String name = entity.getClass().getSimpleName().replaceFirst("^Track", "");
        sendTrackData(entity, name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(), "", false);
    }

    public void sendTrackData(Object entity, String eventId, String type, boolean immediately) {
        Record record = new Record(eventId, type, immediately, gson.toJson(entity));
        records.add(record);
        IKLog.i(TAG, "track %s", record);
    }
}
