package com.ixderix.forestreverbremote;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends JSON bodies to plugin instances over links, each named by its path. The listener receives
 * catalogs, messages and loss notices keyed by that same path.
 */
interface MidiTransport {
    interface Listener {
        void catalog(String path, String host, JSONArray entries);
        void message(String path, String target, String session, JSONObject body);
        void lost(String path);
    }

    void setListener(Listener listener);
    void start();
    void stop();
    boolean present(String path);
    void send(String path, String target, String session, JSONObject body);
}
