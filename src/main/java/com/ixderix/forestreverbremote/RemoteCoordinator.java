/*
 * Tracks each place a plugin instance can be reached as an Endpoint in one map. These are Wi-Fi
 * host and port pairs from direct discovery, from both DNS-SD service types and from the manual
 * address, plus USB MIDI instances from hub catalogs. Each search callback sets a reported flag
 * and calls reconcile, which opens a RemoteConnection for each endpoint that is allowed, reported,
 * not refused and not waiting for a code, and closes or drops the others. Connection callbacks
 * store states, instance lists and errors; publish merges them into one instance list, and
 * syncPanel binds each panel to the endpoint that serving picks for its instance. Nothing connects
 * before start, since reconcile returns early until then, and a one-second tick enforces the USB
 * silence limit and ages direct reports.
 */
package com.ixderix.forestreverbremote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds plugin instances (direct discovery, DNS-SD for both protocols, USB MIDI and the manual
 * address), keeps one RemoteConnection per reachable endpoint and binds each remote panel's model
 * to the instance that panel targets. Everything runs on the main thread. The network callback is
 * the top-level class CoordinatorNetworkCallback.
 */
public final class RemoteCoordinator implements RemoteConnection.Listener, MidiTransport.Listener {
    /**
     * beforeTargetChange runs just before a bound panel's session is cleared (syncPanel, unbind);
     * changed runs after anything the UI reads has changed.
     */
    public interface Listener {
        void beforeTargetChange();
        void changed();
    }

    /**
     * Time source for directSeen and the USB silence check; the class uses an
     * ElapsedRealtimeClock, and the values are compared with millisecond limits.
     */
    public interface Clock {
        long now();
    }

    /** The plugin protocol's silence limit; USB connections have no socket timeout to enforce it. */
    private static final long SILENCE_MS = 8_000L;
    /** A direct-discovery endpoint counts as reported while it answered within three rounds. */
    private static final long DIRECT_STALE_MS = 10_000L;
    /**
     * tick reposts itself at this period, so a direct endpoint that stops answering at time t
     * loses its flag at the first tick after t + 10 000 ms, between 10 and 11 seconds later.
     */
    private static final long TICK_MS = 1_000L;

    /**
     * One place a plugin can be reached: host and port over Wi-Fi, or an instance on a USB link.
     * The reported flags say which searches still report it; the manual one is always kept.
     */
    private static final class Endpoint {
        /**
         * Wi-Fi keys come from wifi ("plugin:" or "test:" plus host and port), USB keys from
         * catalog (usbPath + "/" + id); a null usbPath marks a Wi-Fi endpoint.
         */
        final String key, host, usbPath;
        final int port;
        /**
         * True for the plugin protocol, which delivers PluginState; false for the test protocol,
         * whose server messages go through onMessage. Catalog always creates USB endpoints with
         * true.
         */
        final boolean plugin;
        /**
         * instance is the id that discovery or the plugin reported; selected is the id chosen on a
         * test-protocol connection; code is the code that reconcile used for the current
         * connection.
         */
        String instance = "", name = "Forest Reverb", track = "", selected = "", code = "";
        /**
         * direct, nsd, manual and catalog are the flags that reported reads. refused blocks
         * reconnects until rescan, connectManual or connectPanel clears it. opened is set in
         * onConnected, and a test-protocol endpoint serves nothing before that.
         */
        boolean codeRequired, direct, nsd, manual, catalog, refused, opened;
        /**
         * clock time of the last direct-discovery answer, compared in tick.
         */
        long directSeen;
        RemoteConnection connection;
        PluginState state;
        /** The test protocol's last server_hello, without its instance: its tempo and automation. */
        JSONObject hello;
        /**
         * Instances listed by a test-protocol server: replaced by each "instances" message,
         * updated by identities, cleared whenever reconcile opens a new connection.
         */
        final List<RemoteModel.InstanceInfo> items = new ArrayList<>();

        Endpoint(String key, String host, int port, boolean plugin, String usbPath) {
            this.key = key; this.host = host; this.port = port; this.plugin = plugin; this.usbPath = usbPath;
        }

        boolean usb() { return usbPath != null; }
        /**
         * close and onDisconnected null the connection, so an endpoint is live only between
         * reconcile opening it and its closing or loss.
         */
        boolean live() { return connection != null && connection.isRunning(); }
    }

    /**
     * What a panel shows now: its instance, the endpoint that feeds it and the state applied; select
     * while its instance is still to be selected on a test-protocol connection, shown while the
     * panel shows that instance.
     */
    private static final class Binding {
        /**
         * The instance id the panel is bound to, "" when none; a difference from the requested id
         * triggers a rebind.
         */
        String id = "";
        Endpoint endpoint;
        /**
         * The PluginState last applied to the panel, compared by reference so the same state
         * object is not applied twice.
         */
        PluginState state;
        boolean select, shown;
    }

    /** NsdDiscovery's listener for one service type. */
    private final class NsdListener implements NsdDiscovery.Listener {
        /**
         * Chooses whether these results belong to the plugin service type or the test-protocol
         * service type.
         */
        final boolean plugin;
        NsdListener(boolean plugin) { this.plugin = plugin; }

        @Override public void onServicesChanged(List<NsdDiscovery.DiscoveredService> services) {
            servicesChanged(plugin, services);
        }

        /**
         * Discovery status is not used; only the service lists drive endpoints.
         */
        @Override public void onDiscoveryStateChanged(boolean discovering, String status) {}
    }

    private final Context context;
    private final RemoteModel discovery;
    private final Listener listener;
    private final Clock clock = new ElapsedRealtimeClock();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final DirectDiscovery direct;
    private final NsdDiscovery pluginNsd, legacyNsd;
    private final UsbMidiHub usb;
    /**
     * Insertion order matters: serving keeps the first live Wi-Fi match, and publish keeps the
     * first state found for an id unless a USB state follows.
     */
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private final Map<RemoteModel, Binding> panels = new HashMap<>();
    /**
     * Open gestures per panel model, by parameter id, so endAll can send "end" for each; "begin"
     * adds an entry and "end" removes it.
     */
    private final Map<RemoteModel, Map<String, ParameterSpec>> gestures = new HashMap<>();
    /**
     * Instance id to code, filled by connectPanel and by a code that connected, removed when the
     * plugin refuses.
     */
    private final Map<String, String> codes = new HashMap<>();
    /**
     * One Runnable instance, so removeCallbacks in stop cancels exactly the posted tick.
     */
    private final Runnable tick = this::tick;
    private CoordinatorNetworkCallback networkCallback;
    /**
     * The last published list; connectedCount counts over it and syncPanel hands it to each panel.
     */
    private List<RemoteModel.InstanceInfo> instances = new ArrayList<>();
    /**
     * Compared with "AUTO", "WLAN" and "USB"; only "AUTO" closes a Wi-Fi endpoint in favour of a
     * confirmed USB link.
     */
    private String mode = "AUTO", error = "";
    /**
     * manualKey is the endpoints key of the manual address, null until start or connectManual
     * resolves it.
     */
    private String manualKey, manualHost = "", manualCode = "";
    private int manualPort;
    /**
     * searching keeps the three searches from starting twice; disconnected keeps reconcile from
     * opening anything after disconnectByUser until a connect or rescan clears it.
     */
    private boolean manualPlugin, started, discoveryAllowed, searching, disconnected;

    public RemoteCoordinator(Context context, RemoteModel discovery, Listener listener) {
        this.context = context;
        this.discovery = discovery;
        this.listener = listener;
        direct = new DirectDiscovery(this::directFound);
        pluginNsd = new NsdDiscovery(context, new NsdListener(true), PluginProtocol.SERVICE_TYPE);
        legacyNsd = new NsdDiscovery(context, new NsdListener(false), Protocol.SERVICE_TYPE);
        usb = new UsbMidiHub(context);
        // The hub reports catalogs, messages and lost links through catalog, message and lost.
        usb.setListener(this);
    }

    public void start() { start(true); }

    /** Without discovery (a denied permission) only USB and the manual address connect. */
    public void start(boolean discovery) {
        // A second start does nothing, so the callback and tick are registered once.
        if (started) return;
        started = true;
        discoveryAllowed = discovery;
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            networkCallback = new CoordinatorNetworkCallback(this);
            connectivity.registerDefaultNetworkCallback(networkCallback);
        }
        // restoreManual only stores the address; here it becomes an endpoint before applyMode
        // reconciles, and an empty host creates none.
        if (manualKey == null && !manualHost.isEmpty()) manualKey = manualEndpoint().key;
        applyMode();
        // The first tick; tick then reposts itself for as long as started stays true.
        main.postDelayed(tick, TICK_MS);
    }

    public void stop() {
        if (!started) return;
        started = false;
        main.removeCallbacks(tick);
        // Also clears the direct and nsd flags of Wi-Fi endpoints.
        stopSearches();
        usb.stop();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity != null && networkCallback != null) connectivity.unregisterNetworkCallback(networkCallback);
        networkCallback = null;
        // Every endpoint is closed and the map emptied, so a later start rebuilds it from
        // searches, catalogs and the stored manual fields; that is why manualKey is reset.
        for (Endpoint endpoint : endpoints.values()) close(endpoint);
        endpoints.clear();
        manualKey = null;
        gestures.clear();
        // Panels stay registered but are unbound and shown as not connected; publish then hands
        // out an empty list.
        for (Map.Entry<RemoteModel, Binding> entry : panels.entrySet()) unbind(entry.getKey(), entry.getValue());
        publish();
    }

    /**
     * Stores the manual address only; nothing connects until start or connectManual, which resolve
     * manualKey again.
     */
    public void restoreManual(String host, int port, boolean pluginProtocol, String code) {
        manualHost = host == null ? "" : host;
        manualPort = port;
        manualPlugin = pluginProtocol;
        manualCode = code == null ? "" : code;
        manualKey = null;
    }

    public void connectManual(String host, int port, boolean pluginProtocol, String code) {
        Endpoint previous = manualKey == null ? null : endpoints.get(manualKey);
        // The old manual endpoint loses its flag and connection and stays in the map only if a
        // search still reports it.
        if (previous != null) {
            previous.manual = false;
            close(previous);
            if (!reported(previous)) endpoints.remove(previous.key);
        }
        restoreManual(host, port, pluginProtocol, code);
        disconnected = false;
        error = "";
        Endpoint endpoint = manualEndpoint();
        manualKey = endpoint.key;
        // The endpoint is closed even when its address is unchanged, so reconcile reopens it with
        // the new code; a refusal no longer blocks it.
        endpoint.refused = false;
        close(endpoint);
        reconcile();
        listener.changed();
    }

    /** The instance id that the manual connection has reported, "" before. */
    public String activeInstance() {
        Endpoint endpoint = manualKey == null ? null : endpoints.get(manualKey);
        if (endpoint == null || !endpoint.live()) return "";
        // Plugin connections report their instance through PluginState; test-protocol connections
        // through the id selected on them.
        return endpoint.plugin ? endpoint.instance : endpoint.selected;
    }

    public String connectionMode() { return mode; }

    public void setConnectionMode(String value) {
        // An unchanged mode returns before changed is called.
        if (value.equals(mode)) return;
        mode = value;
        // Before start, the new mode takes effect when start calls applyMode.
        if (started) applyMode();
        listener.changed();
    }

    public void rescan() {
        disconnected = false;
        error = "";
        // Refusals are forgotten so reconcile tries again; networkChanged restarts the searches
        // only when started.
        for (Endpoint endpoint : endpoints.values()) endpoint.refused = false;
        networkChanged();
        listener.changed();
    }

    public void disconnectByUser() {
        disconnected = true;
        // disconnected stays set, so reconcile opens nothing until connectManual, rescan or
        // connectPanel clears it; publish then lists only reported plugin endpoints.
        for (Endpoint endpoint : endpoints.values()) close(endpoint);
        publish();
        listener.changed();
    }

    public boolean connected(String id) { return serving(id) != null; }

    public int connectedCount() {
        int count = 0;
        for (RemoteModel.InstanceInfo info : instances) if (serving(info.id) != null) count++;
        return count;
    }

    public boolean plugin(String id) {
        Endpoint endpoint = serving(id);
        return endpoint != null && endpoint.plugin;
    }

    public String error() { return error; }

    public boolean needsCode(String id) {
        // An instance with a stored code never needs one; otherwise one endpoint that reported it
        // with codeRequired is enough.
        if (id == null || id.isEmpty() || codes.containsKey(id)) return false;
        for (Endpoint endpoint : endpoints.values()) if (endpoint.codeRequired && id.equals(endpoint.instance)) return true;
        return false;
    }

    /** Keeps a non-empty code for the instance and connects it, or reconnects it with the code. */
    public void connectPanel(String id, String code) {
        disconnected = false;
        boolean withCode = code != null && !code.isEmpty();
        if (withCode) codes.put(id, code);
        // disconnected is cleared first, so calling connectPanel("a", null) while "a" is served
        // re-enables reconnects and returns without closing anything.
        if (!withCode && serving(id) != null) return;
        if (withCode) error = "";
        for (Endpoint endpoint : endpoints.values()) {
            // A live test-protocol server that lists the id gets it selected and is skipped; each
            // other endpoint that reported the id is unblocked, and with a code it is closed so
            // reconcile reopens it with that code.
            if (select(endpoint, id)) continue;
            if (!id.equals(endpoint.instance)) continue;
            endpoint.refused = false;
            if (withCode) close(endpoint);
        }
        reconcile();
        listener.changed();
    }

    public void gesture(RemoteModel model, ParameterSpec spec, String phase, float value) {
        Map<String, ParameterSpec> open = gestures.get(model);
        // "end" releases the model's hold and forgets the gesture; any other phase holds the
        // value, and "begin" also records the spec for endAll.
        if (phase.equals("end")) {
            model.release(spec.id);
            if (open != null) open.remove(spec.id);
        } else {
            model.hold(spec.id, value);
            if (phase.equals("begin")) {
                if (open == null) gestures.put(model, open = new LinkedHashMap<>());
                open.put(spec.id, spec);
            }
        }
        // The hold or release above happens even when no endpoint serves the panel; only the
        // message needs a live endpoint.
        Endpoint endpoint = serving(model.getInstanceId());
        if (endpoint == null) return;
        try {
            endpoint.connection.send(endpoint.plugin ? PluginProtocol.gesture(spec.id, phase, value)
                    : Protocol.parameterGesture(spec.id, phase, value));
        } catch (JSONException ignored) {}
    }

    /** Sends "end" for every gesture still open and releases its hold. */
    public void endAll() {
        // Both levels are copied because gesture("end") removes entries from the inner map; each
        // end carries the model's current normalised value.
        for (Map.Entry<RemoteModel, Map<String, ParameterSpec>> entry : new ArrayList<>(gestures.entrySet())) {
            RemoteModel model = entry.getKey();
            for (ParameterSpec spec : new ArrayList<>(entry.getValue().values())) {
                gesture(model, spec, "end", model.getNormalised(spec.id));
            }
        }
        gestures.clear();
    }

    public void choose(RemoteModel model, String kind, int id) {
        Endpoint endpoint = serving(model.getInstanceId());
        // Only the plugin protocol has a select message; test-protocol and unserved panels ignore
        // the call.
        if (endpoint == null || !endpoint.plugin) return;
        try { endpoint.connection.send(PluginProtocol.select(kind, id)); } catch (JSONException ignored) {}
    }

    /** Binds the panel to the instance; called on every workspace refresh. */
    public void syncPanel(RemoteModel panel, String instanceId) {
        Binding binding = panels.get(panel);
        if (binding == null) panels.put(panel, binding = new Binding());
        String id = instanceId == null ? "" : instanceId;
        // A recalled set clears the panel's session: the panel is bound, and its instance selected, again.
        if (binding.shown && !id.equals(panel.getInstanceId())) binding.id = "";
        // select stays true until a live test-protocol server lists the id, so the selection is
        // retried on later refreshes and sent at most once per new target.
        if (!id.equals(binding.id)) binding.select = true;
        // A remote's new target (the user's choice, a set, a launch) is selected on a test-protocol
        // connection once, not in answer to the server.
        for (Endpoint legacy : endpoints.values()) if (binding.select && select(legacy, id)) binding.select = false;
        Endpoint endpoint = id.isEmpty() ? null : serving(id);
        // A rebind also happens when only the serving endpoint changes, for example when an
        // instance moves from its Wi-Fi connection to a confirmed USB link.
        if (!id.equals(binding.id) || endpoint != binding.endpoint) {
            // A session is cleared only if the panel was bound to an endpoint or shows an
            // instance; a fresh panel is bound silently.
            if (binding.endpoint != null || !panel.getInstanceId().isEmpty()) {
                listener.beforeTargetChange();
                panel.clearSession();
            }
            binding.id = id;
            binding.endpoint = endpoint;
            // Forgetting the applied state makes the branch below apply the new endpoint's state
            // at once.
            binding.state = null;
            if (endpoint != null && !endpoint.plugin) {
                panel.setTransport("Wi-Fi");
                // A newly bound test-protocol panel missed the server_hello, so the stored tempo
                // and automation fields are replayed.
                if (endpoint.hello != null) panel.applyMessage(endpoint.hello);
            }
        }
        if (endpoint != null && endpoint.plugin && endpoint.state != null && endpoint.state != binding.state) {
            binding.state = endpoint.state;
            panel.setTransport(endpoint.usb() ? "USB" : "Wi-Fi");
            panel.applyPluginState(endpoint.state);
        } else if (endpoint != null && !endpoint.plugin) {
            panel.setConnectionState(RemoteModel.ConnectionState.CONNECTED, "Connected");
        } else if (endpoint == null && connecting(id)) {
            panel.setConnectionState(RemoteModel.ConnectionState.CONNECTING, "Connecting");
        } else if (endpoint == null && (panel.isConnected()
                || panel.getConnectionState() == RemoteModel.ConnectionState.CONNECTING)) {
            panel.setConnectionState(RemoteModel.ConnectionState.DEMO, "Not connected");
        }
        // shown is true only when the panel now shows the bound id; the next refresh reads it to
        // notice a recalled set.
        binding.shown = !id.isEmpty() && id.equals(panel.getInstanceId());
        panel.setInstances(instances);
    }

    // RemoteConnection.Listener

    @Override public void onConnected(RemoteConnection c) {
        // opened lets a test-protocol endpoint serve its selected instance.
        Endpoint endpoint = owner(c);
        if (endpoint != null) endpoint.opened = true;
        listener.changed();
    }

    @Override public void onPluginState(RemoteConnection c, PluginState s) {
        Endpoint endpoint = owner(c);
        if (endpoint == null) return;
        // The state's instance and track replace what discovery reported for this endpoint.
        endpoint.state = s;
        endpoint.instance = s.instance;
        endpoint.track = s.track;
        // A code that connected counts as known.
        if (!endpoint.code.isEmpty()) codes.put(s.instance, endpoint.code);
        // A confirmed USB link takes priority: the Wi-Fi connection of that instance closes.
        if (endpoint.usb()) reconcile();
        publish();
        listener.changed();
    }

    @Override public void onMessage(RemoteConnection c, JSONObject m) {
        Endpoint endpoint = owner(c);
        if (endpoint == null) return;
        String type = m.optString("type");
        // A plugin-protocol message other than an error changes nothing here.
        if (endpoint.plugin) {
            // A refused code is answered with an error before the plugin closes the connection.
            if (type.equals("error")) {
                error = m.optString("message", "Connection refused");
                endpoint.refused = true;
                // The stored code is dropped and codeRequired set, so needsCode is true and
                // reconcile waits for a code for this instance unless the endpoint is manual.
                if (!endpoint.instance.isEmpty()) {
                    codes.remove(endpoint.instance);
                    endpoint.codeRequired = true;
                }
                if (endpoint.manual) manualCode = "";
                listener.changed();
            }
            return;
        }
        try {
            // A ping is answered with a pong echoing its nonce and goes no further; a failure to
            // build it drops the message.
            if (type.equals("ping")) {
                c.send(Protocol.pong(m.optLong("nonce")));
                return;
            }
        } catch (JSONException ignored) { return; }
        JSONObject identity = m.optJSONObject("instance");
        if (identity != null && !identity.optString("id").isEmpty()) {
            String id = identity.optString("id");
            // The first identity a fresh connection sends becomes its selected instance.
            if (endpoint.selected.isEmpty()) endpoint.selected = id;
            putItem(endpoint, item(identity, id));
        }
        try {
            // The copy keeps only the type, bpm and automation fields, which syncPanel replays to
            // panels bound later.
            if (type.equals("server_hello")) endpoint.hello = new JSONObject(m, new String[] {"type", "bpm", "automation"});
        } catch (JSONException ignored) {}
        if (type.equals("instances")) {
            JSONArray items = m.optJSONArray("items");
            endpoint.items.clear();
            // A listed object without an id is named by its index: the object at index 2 becomes
            // "instance-2".
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject object = items.optJSONObject(i);
                if (object != null) putItem(endpoint, item(object, object.optString("id", "instance-" + i)));
            }
        }
        // A message goes to panels of its own instance when it carries one, otherwise to panels of
        // the selected instance.
        String target = identity != null ? identity.optString("id", endpoint.selected) : endpoint.selected;
        for (Map.Entry<RemoteModel, Binding> entry : panels.entrySet()) {
            Binding binding = entry.getValue();
            if (binding.endpoint == endpoint && binding.id.equals(target)) entry.getKey().applyMessage(m);
        }
        publish();
        listener.changed();
    }

    @Override public void onDisconnected(RemoteConnection c, String reason) {
        Endpoint endpoint = owner(c);
        if (endpoint == null) return;
        // The endpoint stays in the map; the next reconcile, at the latest on the next tick,
        // reopens it or removes it if nothing reports it.
        endpoint.connection = null;
        endpoint.state = null;
        endpoint.opened = false;
        publish();
        listener.changed();
    }

    @Override public void onConnectionError(RemoteConnection c, String reason) {
        // Errors from a connection that was already closed or replaced are ignored.
        if (owner(c) == null) return;
        error = reason == null ? "Connection failed" : reason;
        listener.changed();
    }

    // MidiTransport.Listener.

    @Override public void catalog(String path, String host, JSONArray entries) {
        // Each entry with a non-empty id creates or updates the endpoint at path/id; codeRequired
        // is replaced by each catalog and defaults to false.
        HashSet<String> listed = new HashSet<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            String id = entry == null ? "" : entry.optString("id");
            if (id.isEmpty()) continue;
            listed.add(id);
            String key = path + "/" + id;
            Endpoint endpoint = endpoints.get(key);
            if (endpoint == null) endpoints.put(key, endpoint = new Endpoint(key, host, 0, true, path));
            endpoint.instance = id;
            endpoint.name = entry.optString("name", endpoint.name);
            endpoint.codeRequired = entry.optBoolean("codeRequired");
            endpoint.catalog = true;
        }
        // Instances that this path no longer lists are closed and removed; other paths are
        // untouched.
        for (Iterator<Endpoint> i = endpoints.values().iterator(); i.hasNext();) {
            Endpoint endpoint = i.next();
            if (path.equals(endpoint.usbPath) && !listed.contains(endpoint.instance)) {
                close(endpoint);
                i.remove();
            }
        }
        reconcile();
        publish();
        listener.changed();
    }

    @Override public void message(String path, String target, String session, JSONObject body) {
        for (Endpoint endpoint : endpoints.values()) {
            // Only the endpoint's current connection with the same MIDI session receives the body;
            // a message for an earlier session of the same instance is dropped.
            if (path.equals(endpoint.usbPath) && target.equals(endpoint.instance) && endpoint.connection != null
                    && session.equals(endpoint.connection.midiSession())) {
                endpoint.connection.receiveMidi(body);
            }
        }
    }

    @Override public void lost(String path) {
        // Every endpoint on the lost path is closed and removed.
        for (Iterator<Endpoint> i = endpoints.values().iterator(); i.hasNext();) {
            Endpoint endpoint = i.next();
            if (!path.equals(endpoint.usbPath)) continue;
            close(endpoint);
            i.remove();
        }
        reconcile();
        publish();
        listener.changed();
    }

    /** Restarts the searches; CoordinatorNetworkCallback calls it when a network comes or goes. */
    void networkChanged() {
        if (!started) return;
        stopSearches();
        applyMode();
    }

    private void directFound(String id, String name, String host, int port, boolean codeRequired) {
        Endpoint endpoint = wifi(host, port, true);
        // fresh is true on the first direct report of this host and port or when its instance id
        // changed; repeated answers only refresh directSeen and reconcile, without publishing.
        boolean fresh = !endpoint.direct || !id.equals(endpoint.instance);
        endpoint.direct = true;
        endpoint.directSeen = clock.now();
        endpoint.instance = id;
        endpoint.name = name;
        endpoint.codeRequired = codeRequired;
        reconcile();
        if (fresh) {
            publish();
            listener.changed();
        }
    }

    private void servicesChanged(boolean plugin, List<NsdDiscovery.DiscoveredService> services) {
        HashSet<String> keys = new HashSet<>();
        for (NsdDiscovery.DiscoveredService service : services) {
            // Each reported service creates or reuses its Wi-Fi endpoint for this protocol.
            Endpoint endpoint = wifi(service.host, service.port, plugin);
            endpoint.nsd = true;
            keys.add(endpoint.key);
        }
        for (Endpoint endpoint : endpoints.values()) {
            // Endpoints of this type missing from the new list lose only the nsd flag; reconcile
            // removes them when nothing else reports them and they are not live.
            if (endpoint.nsd && endpoint.plugin == plugin && !endpoint.usb() && !keys.contains(endpoint.key)) endpoint.nsd = false;
        }
        reconcile();
        publish();
        listener.changed();
    }

    private Endpoint wifi(String host, int port, boolean plugin) {
        // Host "h" and port 9000 on the plugin protocol give "plugin:h:9000", so discovery and the
        // manual address share one Endpoint for the same address and protocol.
        String key = (plugin ? "plugin:" : "test:") + host + ":" + port;
        Endpoint endpoint = endpoints.get(key);
        if (endpoint == null) endpoints.put(key, endpoint = new Endpoint(key, host, port, plugin, null));
        return endpoint;
    }

    private Endpoint manualEndpoint() {
        Endpoint endpoint = wifi(manualHost, manualPort, manualPlugin);
        endpoint.manual = true;
        return endpoint;
    }

    private boolean reported(Endpoint endpoint) {
        return endpoint.direct || endpoint.nsd || endpoint.manual || endpoint.catalog;
    }

    private boolean allowed(Endpoint endpoint) {
        // "WLAN" excludes USB endpoints, "USB" excludes Wi-Fi ones, and any other mode allows
        // both.
        return endpoint.usb() ? !mode.equals("WLAN") : !mode.equals("USB");
    }

    /** Starts what the mode allows and closes what it excludes, then connects what is reported. */
    private void applyMode() {
        if (mode.equals("WLAN")) {
            // Wi-Fi-only mode removes USB endpoints entirely and stops the hub; they return
            // through new catalogs.
            for (Iterator<Endpoint> i = endpoints.values().iterator(); i.hasNext();) {
                Endpoint endpoint = i.next();
                if (endpoint.usb()) { close(endpoint); i.remove(); }
            }
            usb.stop();
        } else {
            usb.start();
        }
        // Without discovery permission, or in USB mode, the searches stay stopped.
        if (mode.equals("USB") || !discoveryAllowed) stopSearches();
        else if (!searching) {
            searching = true;
            direct.start();
            pluginNsd.start();
            legacyNsd.start();
        }
        reconcile();
        publish();
    }

    private void stopSearches() {
        searching = false;
        direct.stop();
        pluginNsd.stop();
        legacyNsd.stop();
        // Searches are off, so Wi-Fi endpoints lose their reports and are dropped at the next
        // reconcile unless manual or live; restarted searches report them again.
        for (Endpoint endpoint : endpoints.values()) {
            if (!endpoint.usb()) { endpoint.direct = false; endpoint.nsd = false; }
        }
    }

    /** Opens a connection for every endpoint that may connect now and closes those that may not. */
    private void reconcile() {
        if (!started) return;
        for (Iterator<Endpoint> i = endpoints.values().iterator(); i.hasNext();) {
            Endpoint endpoint = i.next();
            // In AUTO, a Wi-Fi endpoint whose instance is live over USB with a state naming it is
            // closed and not reopened.
            boolean usbFirst = !endpoint.usb() && mode.equals("AUTO") && !endpoint.instance.isEmpty()
                    && usbConfirmed(endpoint.instance);
            if (!allowed(endpoint) || usbFirst) close(endpoint);
            // An endpoint that nothing reports and that is not live leaves the map.
            if (!reported(endpoint) && !endpoint.live()) { close(endpoint); i.remove(); continue; }
            if (endpoint.live() || !allowed(endpoint) || usbFirst || disconnected || endpoint.refused) continue;
            // Non-manual endpoints wait for a code when needsCode says so; manual ones connect
            // with the manual code.
            if (!endpoint.manual && needsCode(endpoint.instance)) continue;
            // A stored code for the instance wins; otherwise the manual endpoint uses manualCode,
            // and any other endpoint uses "".
            endpoint.code = codes.containsKey(endpoint.instance) ? codes.get(endpoint.instance) : endpoint.manual ? manualCode : "";
            // Per-connection data is reset so nothing from the previous connection is read before
            // the new one reports.
            endpoint.state = null;
            endpoint.opened = false;
            endpoint.items.clear();
            endpoint.selected = "";
            endpoint.connection = endpoint.usb()
                    ? new RemoteConnection(usb, endpoint.usbPath, endpoint.instance, endpoint.code, this)
                    : new RemoteConnection(endpoint.host, endpoint.port, Build.MODEL, endpoint.plugin, endpoint.code, this);
            endpoint.connection.connect();
        }
    }

    private void tick() {
        if (!started) return;
        long now = clock.now();
        boolean stale = false;
        for (Endpoint endpoint : endpoints.values()) {
            // A live USB link silent for more than 8 000 ms is closed; the reconcile below reopens
            // it if the catalog still lists it.
            if (endpoint.usb() && endpoint.live() && now - endpoint.connection.lastReceivedAt() > SILENCE_MS) close(endpoint);
            if (endpoint.direct && now - endpoint.directSeen > DIRECT_STALE_MS) {
                endpoint.direct = false;
                stale = true;
            }
        }
        reconcile();
        // What no search reports any more leaves the list at once.
        if (stale) {
            publish();
            listener.changed();
        }
        main.postDelayed(tick, TICK_MS);
    }

    private void close(Endpoint endpoint) {
        RemoteConnection connection = endpoint.connection;
        // Fields are cleared before finishAndClose, so callbacks from the closing connection find
        // no owner and are ignored.
        endpoint.connection = null;
        endpoint.state = null;
        endpoint.opened = false;
        if (connection != null) connection.finishAndClose();
    }

    private Endpoint owner(RemoteConnection connection) {
        for (Endpoint endpoint : endpoints.values()) if (endpoint.connection == connection) return endpoint;
        return null;
    }

    private boolean usbConfirmed(String id) {
        for (Endpoint endpoint : endpoints.values()) {
            if (endpoint.usb() && endpoint.live() && endpoint.state != null && id.equals(endpoint.state.instance)) return true;
        }
        return false;
    }

    /** The live endpoint that delivered this instance, USB first unless the mode is Wi-Fi only. */
    private Endpoint serving(String id) {
        if (id == null || id.isEmpty()) return null;
        Endpoint found = null;
        for (Endpoint endpoint : endpoints.values()) {
            if (!endpoint.live()) continue;
            boolean delivers = endpoint.plugin ? endpoint.state != null && id.equals(endpoint.state.instance)
                    : endpoint.opened && id.equals(endpoint.selected);
            // A later USB match replaces an earlier one, while among Wi-Fi matches the first in
            // map order is kept.
            if (delivers && (found == null || endpoint.usb())) found = endpoint;
        }
        return found;
    }

    private boolean connecting(String id) {
        if (id.isEmpty()) return false;
        // True while a live connection belongs to an endpoint that reported the id, even before
        // any state or selection arrives.
        for (Endpoint endpoint : endpoints.values()) if (endpoint.live() && id.equals(endpoint.instance)) return true;
        return false;
    }

    /** A live test-protocol connection that lists the instance serves the one selected on it: selects it there. */
    private static boolean select(Endpoint endpoint, String id) {
        // Only a live test-protocol connection that lists the id qualifies; selected is set even
        // when the message cannot be built.
        if (endpoint.plugin || !endpoint.live() || !containsItem(endpoint, id)) return false;
        endpoint.selected = id;
        try { endpoint.connection.send(Protocol.selectInstance(id)); } catch (JSONException ignored) {}
        return true;
    }

    private static boolean containsItem(Endpoint endpoint, String id) {
        for (RemoteModel.InstanceInfo info : endpoint.items) if (info.id.equals(id)) return true;
        return false;
    }

    private static RemoteModel.InstanceInfo item(JSONObject object, String id) {
        // Missing fields default to "Forest Reverb" for the name and "" for the rest.
        return new RemoteModel.InstanceInfo(id, object.optString("name", "Forest Reverb"),
                object.optString("host_context", ""), object.optString("engine", ""), object.optString("preset", ""));
    }

    private static void putItem(Endpoint endpoint, RemoteModel.InstanceInfo info) {
        for (int i = 0; i < endpoint.items.size(); i++) {
            // An existing id is replaced in place, keeping the list order.
            if (endpoint.items.get(i).id.equals(info.id)) { endpoint.items.set(i, info); return; }
        }
        endpoint.items.add(info);
    }

    /** Gives the discovery model one InstanceInfo per instance id; states first, then the others. */
    private void publish() {
        LinkedHashMap<String, RemoteModel.InstanceInfo> byId = new LinkedHashMap<>();
        for (Endpoint endpoint : endpoints.values()) {
            PluginState s = endpoint.state;
            // States come first, and a USB state replaces an earlier one for the same instance.
            if (s != null && (!byId.containsKey(s.instance) || endpoint.usb())) {
                byId.put(s.instance, new RemoteModel.InstanceInfo(s.instance, s.name, s.track, s.engineName,
                        s.preset, s.customName, s.remoteOrder));
            }
        }
        for (Endpoint endpoint : endpoints.values()) {
            // putIfAbsent makes states win over test-protocol lists, which win over reported
            // plugin endpoints that have no state yet.
            if (!endpoint.plugin && endpoint.live()) for (RemoteModel.InstanceInfo info : endpoint.items) byId.putIfAbsent(info.id, info);
            if (endpoint.plugin && !endpoint.instance.isEmpty() && reported(endpoint)) {
                byId.putIfAbsent(endpoint.instance, new RemoteModel.InstanceInfo(endpoint.instance, endpoint.name, endpoint.track, "", ""));
            }
        }
        instances = new ArrayList<>(byId.values());
        discovery.setInstances(instances);
    }

    private void unbind(RemoteModel panel, Binding binding) {
        // The session is cleared only when an endpoint was bound; the demo state is set in every
        // case.
        if (binding.endpoint != null) {
            listener.beforeTargetChange();
            panel.clearSession();
        }
        binding.endpoint = null;
        binding.state = null;
        binding.id = "";
        panel.setConnectionState(RemoteModel.ConnectionState.DEMO, "Not connected");
    }
}
