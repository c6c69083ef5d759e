package com.ixderix.forestreverbremote;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends JSON bodies to plugins by id. The listener receives catalogs, messages and loss notices
 * keyed by that same id.
 */
interface MidiTransport {
    interface Listener {
        void catalog(String plugin, String revision, JSONArray entries);
        void message(String plugin, String revision, String operation, JSONObject body);
        void lost(String plugin);
    }

    void setListener(Listener listener);
    void start();
    void stop();
    boolean present(String plugin);
    void send(String plugin, String operation, String requestId, JSONObject body);
}
