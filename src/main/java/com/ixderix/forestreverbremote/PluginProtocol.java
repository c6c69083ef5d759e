/*
 * Builds the JSON messages the remote sends (hello, selection, parameter gestures and ping) and
 * checks a received state message before use. Each builder returns a new JSONObject with an "op"
 * field. validateState throws JSONException at the first problem it finds, so a caller either gets
 * a fully checked state or an exception.
 */
package com.ixderix.forestreverbremote;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON messages and state validation for the plugin remote-control protocol. */
final class PluginProtocol {
    public PluginProtocol() { }

    /**
     * DNS-SD service type for the plugin, written with the trailing dot.
     */
    static final String SERVICE_TYPE = "_forestreverb._tcp.";
    static final int DISCOVERY_PORT = 48_397;

    public static JSONObject hello(String sessionCode) throws JSONException {
        return new JSONObject()
                .put("op", "hello")
                .put("version", 1)
                .put("code", sessionCode)
                .put("keepAlive", true);
    }

    /**
     * The operation string is sent unchanged as the op, with the numeric id as the value.
     */
    public static JSONObject select(String operation, int id) throws JSONException {
        return new JSONObject().put("op", operation).put("value", id);
    }

    /**
     * NaN and infinity are rejected for every operation. Only "change" is renamed to "set" and
     * carries a value, clamped to 0–1, so 1.4 is sent as 1.0. Any other operation goes out under
     * its own name with just the id.
     */
    public static JSONObject gesture(String id,
                                     String operation,
                                     float value) throws JSONException {
        if (Float.isInfinite(value) || Float.isNaN(value))
            throw new JSONException("Invalid value");
        JSONObject object = new JSONObject()
                .put("op", operation.equals("change") ? "set" : operation)
                .put("id", id);
        if (operation.equals("change"))
            object.put("value", Math.max(0f, Math.min(1f, value)));
        return object;
    }

    public static JSONObject ping() throws JSONException {
        return new JSONObject().put("op", "ping");
    }

    /**
     * Rejects the whole state at the first problem. It requires type "state", version 1 and a
     * non-empty instance, then applies size limits of 256 parameters, 2,048 choices per parameter
     * and 10,000 entries per catalog.
     */
    public static void validateState(JSONObject state) throws JSONException {
        if (!state.getString("type").equals("state") ||
                state.getInt("version") != 1 ||
                state.getString("instance").isEmpty())
            throw new JSONException("Invalid plugin state");
        JSONArray parameters = state.getJSONArray("parameters");
        if (parameters.length() > 256)
            throw new JSONException("Parameter limit");
        HashSet<String> ids = new HashSet<>();
        for (int index = 0; index < parameters.length(); index++) {
            JSONObject parameter = parameters.getJSONObject(index);
            String id = parameter.getString("id");
            double value = parameter.getDouble("value");
            // Parameter ids must be non-empty, at most 128 characters and unique, and each value
            // must be a finite number within 0–1.
            if (id.isEmpty() ||
                    id.length() > 128 ||
                    !ids.add(id) ||
                    Double.isInfinite(value) ||
                    Double.isNaN(value) ||
                    value < 0.0 ||
                    value > 1.0)
                throw new JSONException("Invalid parameter");
            double defaultValue = parameter.getDouble("defaultValue");
            if (Double.isInfinite(defaultValue) ||
                    Double.isNaN(defaultValue) ||
                    defaultValue < 0.0 ||
                    defaultValue > 1.0)
                throw new JSONException("Invalid default");
            // These getters run only so that a missing or unconvertible field throws. Their
            // results are discarded.
            parameter.getString("name");
            parameter.getString("text");
            parameter.getString("unit");
            parameter.getBoolean("available");
            if (parameter.getJSONArray("choices").length() > 2_048)
                throw new JSONException("Choice limit");
        }
        // Catalog ids must be non-negative and unique within each list, but the same id may appear
        // in both engines and presets.
        for (String field : new String[]{"engines", "presets"}) {
            JSONArray entries = state.getJSONArray(field);
            if (entries.length() > 10_000)
                throw new JSONException("Catalog limit");
            HashSet<Integer> entryIds = new HashSet<>();
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                int entryId = entry.getInt("id");
                if (entryId < 0 || !entryIds.add(entryId))
                    throw new JSONException("Invalid catalog ID");
                entry.getString("name");
            }
        }
    }
}
