/*
 * Builds the JSON messages of the client-hello protocol, each as a new JSONObject.
 * RemoteConnection sends clientHello and then subscribe as soon as a socket connects without
 * plugin protocol. The hello carries the protocol version, the device name and a capability block.
 */
package com.ixderix.forestreverbremote;

import org.json.JSONException;
import org.json.JSONObject;

public final class Protocol {
    public static final int VERSION = 1;
    public static final int DEFAULT_PORT = 48397;
    public static final String SERVICE_TYPE = "_forest-reverb._tcp.";

    private Protocol() {}

    /**
     * device is taken from RemoteConnection's deviceName; the capability values are fixed.
     */
    public static JSONObject clientHello(String device) throws JSONException {
        return new JSONObject()
                .put("type", "client_hello")
                .put("protocol", VERSION)
                .put("client", "Forest Reverb Remote Android")
                .put("device", device)
                .put("capabilities", new JSONObject()
                        .put("parameter_gestures", true)
                        .put("dynamic_pages", true)
                        .put("meter_rate_hz", 20));
    }

    public static JSONObject subscribe() throws JSONException {
        return new JSONObject().put("type", "subscribe").put("parameters", true).put("meters", true).put("instances", true);
    }

    public static JSONObject selectInstance(String id) throws JSONException {
        return new JSONObject().put("type", "select_instance").put("instance_id", id);
    }

    /**
     * phase is sent as given, and value goes out under the key "normalised".
     */
    public static JSONObject parameterGesture(String id, String phase, float value) throws JSONException {
        return new JSONObject().put("type", "parameter_gesture").put("id", id).put("phase", phase).put("normalised", value);
    }

    /**
     * Carries the given nonce unchanged.
     */
    public static JSONObject pong(long nonce) throws JSONException {
        return new JSONObject().put("type", "pong").put("nonce", nonce);
    }
}
