/*
 * Opens one loopback TCP listener per instance and one for the test protocol, each starting a
 * daemon thread per accepted client, plus an optional UDP responder on the fixed discovery port
 * that sends one reply per instance. Instances hold normalised parameter values, engine and preset
 * indexes and a revision. apply changes them under the instance's lock and raises the revision for
 * each accepted op, after which the sessions broadcast the full state to every plugin-protocol
 * client. close ends the loops by closing every socket it recorded.
 */
package com.ixderix.forestreverbremote.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Forest Reverb plugin: one DAW with a few instances (one asks for a connection
 * code), each serving the plugin protocol on its own loopback TCP port, a UDP responder for direct
 * discovery on 127.0.0.1:48397, and one test-protocol server. Gestures and engine or preset choices
 * change the instances' state, and every change is sent back. UsbSide speaks the USB MIDI side.
 */
public final class PluginStandIn implements Closeable {
    public static final int DISCOVERY_PORT = 48397;

    /** One parameter: a normalised value shown in its unit between minimum and maximum. */
    static final class Parameter {
        final String id, name, unit;
        final double minimum, maximum, defaultValue;
        final boolean available;
        double value;

        Parameter(String id, String name, String unit, double minimum, double maximum, double defaultValue, boolean available) {
            this.id = id; this.name = name; this.unit = unit; this.minimum = minimum; this.maximum = maximum;
            this.defaultValue = defaultValue; this.available = available; value = defaultValue;
        }

        String text() { return String.format(Locale.US, "%.2f", minimum + value * (maximum - minimum)); }
    }

    /** One plugin instance inside the DAW. */
    public final class Instance {
        public final String id, name, track, code;
        final Map<String, Parameter> parameters = new LinkedHashMap<>();
        final List<Socket> clients = new CopyOnWriteArrayList<>();
        /** Every operation the instance received, as "op id value", in order. */
        public final List<String> received = Collections.synchronizedList(new ArrayList<>());
        int engine, preset;
        long revision = 1;
        ServerSocket server;

        Instance(String id, String name, String track, String code) {
            this.id = id; this.name = name; this.track = track; this.code = code;
            add(new Parameter("decay", "Reverb Time", "s", 0.2, 30, 0.3, true));
            add(new Parameter("preDelay", "Pre-delay", "ms", 0, 300, 0.1, true));
            add(new Parameter("size", "Size", "%", 0, 100, 0.62, true));
            add(new Parameter("density", "Density", "%", 0, 100, 0.78, true));
            add(new Parameter("highCut", "High Cut", "Hz", 1000, 22000, 0.5, true));
            add(new Parameter("mix", "Mix", "%", 0, 100, 0.25, true));
            add(new Parameter("damping", "Damping", "%", 0, 100, 0.45, false));
        }

        private void add(Parameter parameter) { parameters.put(parameter.id, parameter); }

        public int port() { return server.getLocalPort(); }

        public int wifiClients() { return clients.size(); }

        public synchronized double value(String parameter) { return parameters.get(parameter).value; }

        public synchronized String engineName() { return ENGINES[engine]; }

        public synchronized String presetName() { return PRESETS[preset]; }

        /** Why the instance refuses the code a hello gives, or null when it accepts it. */
        String refusal(String given) {
            if (code == null || code.equals(given)) return null;
            return given.isEmpty() ? "Connection code required" : "Wrong connection code";
        }

        /** The full plugin-protocol state. */
        public synchronized JSONObject state() throws JSONException {
            JSONArray list = new JSONArray();
            for (Parameter p : parameters.values()) {
                list.put(new JSONObject().put("id", p.id).put("name", p.name).put("text", p.text()).put("unit", p.unit)
                        .put("value", p.value).put("defaultValue", p.defaultValue).put("available", p.available)
                        .put("choices", new JSONArray()));
            }
            return new JSONObject().put("type", "state").put("version", 1).put("instance", id).put("name", name)
                    .put("hostTrackName", track).put("engine", engine).put("engineName", ENGINES[engine])
                    .put("preset", PRESETS[preset]).put("bpmKnown", true).put("bpm", 120.0).put("revision", revision)
                    .put("parameters", list).put("engines", catalog(ENGINES)).put("presets", catalog(PRESETS))
                    .put("defaultPages", new JSONArray()
                            .put(page("Main", "decay", "preDelay", "size", "density", "highCut", "mix"))
                            .put(page("Tone", "highCut", "damping", "mix", "-", "-", "-")));
        }

        /** Applies one operation of the app; returns the ids of the parameters it changed. */
        public synchronized List<String> apply(JSONObject op) {
            String kind = op.optString("op"), parameter = op.optString("id");
            received.add((kind + " " + parameter + (op.has("value") ? " " + op.opt("value") : "")).trim());
            List<String> changed = new ArrayList<>();
            if (kind.equals("set") && parameters.containsKey(parameter) && parameters.get(parameter).available) {
                parameters.get(parameter).value = Math.max(0, Math.min(1, op.optDouble("value", 0)));
                changed.add(parameter);
            } else if (kind.equals("engine") && op.optInt("value", -1) >= 0 && op.optInt("value") < ENGINES.length) {
                engine = op.optInt("value");
            } else if (kind.equals("preset") && op.optInt("value", -1) >= 0 && op.optInt("value") < PRESETS.length) {
                preset = op.optInt("value");
            } else {
                return null;
            }
            revision++;
            return changed;
        }

        void broadcast() {
            try {
                String line = state().toString();
                for (Socket client : clients) send(client, line);
            } catch (JSONException ignored) {}
        }
    }

    static final String[] ENGINES = {"Hall", "Plate", "Room"};
    static final String[] PRESETS = {"Default", "Big Hall", "Vocal Plate"};

    public final List<Instance> instances = new ArrayList<>();
    private final List<Closeable> closing = new CopyOnWriteArrayList<>();
    private final DatagramSocket discovery;
    private final ServerSocket testServer;
    /** Every test-protocol message the app sent, in order. */
    public final List<JSONObject> testReceived = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean open = true;
    /** How many direct-discovery requests arrived. */
    public final AtomicInteger discoveryRequests = new AtomicInteger();

    public PluginStandIn() throws IOException { this(true); }

    /** Without answerDiscovery the instances are reached only by address (manual or DNS-SD). */
    public PluginStandIn(boolean answerDiscovery) throws IOException {
        instances.add(new Instance("vox-1", "Forest Reverb", "Vocals", null));
        instances.add(new Instance("drums-2", "Forest Reverb", "Drums", null));
        instances.add(new Instance("bus-3", "Forest Reverb", "Mix Bus", "2468"));
        for (Instance instance : instances) {
            instance.server = listen();
            thread("ForestStandIn " + instance.id, () -> accept(instance.server, socket -> servePlugin(instance, socket)));
        }
        testServer = listen();
        thread("ForestStandIn test protocol", () -> accept(testServer, this::serveTest));
        discovery = answerDiscovery ? new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), DISCOVERY_PORT)) : null;
        if (discovery == null) return;
        closing.add(discovery);
        thread("ForestStandIn discovery", this::answerDiscovery);
    }

    public Instance instance(String id) {
        for (Instance instance : instances) if (instance.id.equals(id)) return instance;
        return null;
    }

    public int testPort() { return testServer.getLocalPort(); }

    @Override public void close() {
        open = false;
        for (Closeable item : closing) { try { item.close(); } catch (IOException ignored) {} }
    }

    private ServerSocket listen() throws IOException {
        ServerSocket server = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        closing.add(server);
        return server;
    }

    private interface Session { void run(Socket socket) throws IOException, JSONException; }

    private void accept(ServerSocket server, Session session) {
        while (open) {
            try {
                Socket socket = server.accept();
                closing.add(socket);
                thread("ForestStandIn client", () -> {
                    try { session.run(socket); } catch (IOException | JSONException ignored) {
                    } finally { try { socket.close(); } catch (IOException ignored) {} }
                });
            } catch (IOException stopped) { return; }
        }
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    static void send(Socket socket, String line) {
        synchronized (socket) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException ignored) {}
        }
    }

    /** Plugin protocol: hello (with the code), then state on every ping and after every change. */
    private void servePlugin(Instance instance, Socket socket) throws IOException, JSONException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        JSONObject hello = new JSONObject(in.readLine());
        if (!hello.optString("op").equals("hello") || hello.optInt("version") != 1) return;
        String refusal = instance.refusal(hello.optString("code"));
        if (refusal != null) {
            send(socket, new JSONObject().put("type", "error").put("message", refusal).toString());
            return;
        }
        instance.clients.add(socket);
        try {
            send(socket, instance.state().toString());
            for (String line; (line = in.readLine()) != null;) {
                JSONObject op = new JSONObject(line);
                if (op.optString("op").equals("ping")) send(socket, instance.state().toString());
                else if (instance.apply(op) != null) instance.broadcast();
            }
        } finally {
            instance.clients.remove(socket);
        }
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[1500];
        while (open) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                JSONObject request = new JSONObject(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                if (!request.optString("op").equals("discover") || !request.optString("product").equals("ForestReverb")) continue;
                discoveryRequests.incrementAndGet();
                for (Instance instance : instances) {
                    byte[] reply = new JSONObject().put("type", "forest_discovery").put("product", "ForestReverb")
                            .put("version", 1).put("nonce", request.optString("nonce")).put("instance", instance.id)
                            .put("name", instance.name).put("port", instance.port()).put("codeRequired", instance.code != null)
                            .toString().getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (JSONException ignored) {
            } catch (IOException stopped) { return; }
        }
    }

    /** Test protocol: hello, subscription, instance selection, gestures and pings. */
    private void serveTest(Socket socket) throws IOException, JSONException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Instance selected = instances.get(0);
        for (String line; (line = in.readLine()) != null;) {
            JSONObject message = new JSONObject(line);
            testReceived.add(message);
            switch (message.optString("type")) {
                case "client_hello":
                    send(socket, new JSONObject().put("type", "server_hello").put("protocol", 1)
                            .put("instance", identity(selected)).put("bpm", 96.0).put("automation", "read").toString());
                    break;
                case "subscribe": {
                    JSONArray items = new JSONArray();
                    for (Instance instance : instances) if (instance.code == null) items.put(identity(instance));
                    send(socket, new JSONObject().put("type", "instances").put("items", items).toString());
                    send(socket, snapshot(selected).toString());
                    send(socket, new JSONObject().put("type", "ping").put("nonce", 4711).toString());
                    break;
                }
                case "select_instance": {
                    Instance next = instance(message.optString("instance_id"));
                    if (next == null || next.code != null) break;
                    selected = next;
                    send(socket, new JSONObject().put("type", "instance_selected").put("instance", identity(next)).toString());
                    send(socket, snapshot(next).toString());
                    break;
                }
                case "parameter_gesture": {
                    String phase = message.optString("phase");
                    JSONObject op = new JSONObject().put("op", phase.equals("change") ? "set" : phase)
                            .put("id", message.optString("id")).put("value", message.optDouble("normalised"));
                    List<String> changed = selected.apply(op);
                    if (changed == null) break;
                    for (String id : changed) {
                        Parameter p = selected.parameters.get(id);
                        synchronized (selected) {
                            send(socket, new JSONObject().put("type", "parameter_changed").put("id", id)
                                    .put("normalised", p.value).put("display", p.text() + " " + p.unit).toString());
                        }
                    }
                    selected.broadcast();
                    break;
                }
                default:
                    break;
            }
        }
    }

    private JSONObject identity(Instance instance) throws JSONException {
        synchronized (instance) {
            return new JSONObject().put("id", instance.id).put("name", instance.name).put("host_context", instance.track)
                    .put("engine", ENGINES[instance.engine]).put("preset", PRESETS[instance.preset]);
        }
    }

    private JSONObject snapshot(Instance instance) throws JSONException {
        JSONObject parameters = new JSONObject();
        synchronized (instance) {
            for (Parameter p : instance.parameters.values()) {
                parameters.put(p.id, new JSONObject().put("normalised", p.value).put("display", p.text() + " " + p.unit)
                        .put("available", p.available).put("name", p.name));
            }
        }
        return new JSONObject().put("type", "state_snapshot").put("instance", identity(instance)).put("parameters", parameters);
    }

    private static JSONArray catalog(String[] names) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < names.length; i++) list.put(new JSONObject().put("id", i).put("name", names[i]));
        return list;
    }

    private static JSONObject page(String name, String... ids) throws JSONException {
        return new JSONObject().put("name", name).put("parameters", new JSONArray(ids));
    }
}
