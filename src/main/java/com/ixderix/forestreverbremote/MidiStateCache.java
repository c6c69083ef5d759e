/*
 * Keeps the last full state message and its revision and applies later messages on top of it. A
 * state message replaces everything. An alive message must repeat the current revision, and an
 * update must build on exactly the current revision and raise it by one. Any mismatch throws a
 * JSONException with the message resync, and the cache is left unchanged.
 */
package com.ixderix.forestreverbremote;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MidiStateCache {
    private JSONObject full;
    private long revision;

    public JSONObject accept(JSONObject message) throws JSONException {
        String type = message.optString("type");
        if (type.equals("state")) {
            PluginProtocol.validateState(message);
            full = message;
            revision = message.optLong("revision");
            return message;
        }
        // Messages from any instance other than the one in the held state, or any message arriving
        // before a state, are refused.
        if (full == null || !full.optString("instance").equals(message.optString("instance")))
            throw new JSONException("resync");
        if (type.equals("alive")) {
            if (message.optLong("revision", -1) != revision)
                throw new JSONException("resync");
            return null;
        }
        // With revision 5, an update with base 5 and revision 6 is accepted; base 4 or revision 7
        // throws.
        if (!type.equals("update") || message.optLong("base", -1) != revision ||
                message.optLong("revision", -1) != revision + 1) {
            throw new JSONException("resync");
        }
        JSONArray changes = message.getJSONArray("changes");
        if (changes.length() > 256)
            throw new JSONException("resync");
        // Changes are applied to a copy built by reparsing the text, so a failure part way through
        // leaves full and revision as they were.
        JSONObject next = new JSONObject(full.toString());
        JSONArray parameters = next.getJSONArray("parameters");
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < changes.length(); ++i) {
            JSONObject change = changes.getJSONObject(i);
            String id = change.getString("id");
            double value = change.getDouble("value");
            String text = change.getString("text");
            // A repeated id, or a value that is not finite or is outside 0 to 1, rejects the whole
            // update.
            if (!seen.add(id) || Double.isInfinite(value) || Double.isNaN(value) ||
                    value < 0.0 || value > 1.0) {
                throw new JSONException("resync");
            }
            boolean found = false;
            for (int j = 0; j < parameters.length(); ++j) {
                JSONObject parameter = parameters.getJSONObject(j);
                if (id.equals(parameter.getString("id"))) {
                    found = true;
                    parameter.put("value", value);
                    parameter.put("text", text);
                    break;
                }
            }
            if (!found)
                throw new JSONException("resync");
        }
        next.put("revision", revision + 1);
        full = next;
        ++revision;
        return next;
    }

    public void reset() {
        full = null;
        revision = 0;
    }
}
