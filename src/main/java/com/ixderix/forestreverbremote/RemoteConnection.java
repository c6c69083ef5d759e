/*
 * Runs one remote session to the plugin, either over a TCP socket or over a USB MIDI transport. In
 * TCP mode connect starts a reader thread, which opens the socket and sends a hello. In plugin
 * mode that hello carries the pairing code, and otherwise it is the Protocol hello plus subscribe.
 * The thread then reads newline-delimited JSON, turning "state" messages into PluginState and
 * posting other messages to the main thread. Outgoing lines queue on a single writer thread, and
 * in plugin mode a heartbeat thread sends a ping each second and re-sends begin for held gestures.
 * In USB mode there is no reader thread: receiveMidi is fed messages and MidiStateCache rebuilds
 * full states. States arriving faster than the main thread handles them are collapsed to the
 * latest.
 */
package com.ixderix.forestreverbremote;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConnection implements Closeable {
    /**
     * onConnected, onPluginState, onDisconnected and onConnectionError are posted to the main
     * looper. onMessage from receiveMidi runs on whatever thread called receiveMidi.
     */
    public interface Listener {
        void onConnected(RemoteConnection c);
        void onPluginState(RemoteConnection c, PluginState s);
        void onMessage(RemoteConnection c, JSONObject m);
        void onDisconnected(RemoteConnection c, String reason);
        void onConnectionError(RemoteConnection c, String reason);
    }

    /**
     * Reads '\n'-terminated lines through an 8192-char buffer and caps each line at 262144 chars.
     * A '\r' before the newline stays in the returned string.
     */
    public static final class BoundedLines {
        private final char[] buffer = new char[8192];
        private final Reader reader;
        private int position, count;
        private boolean eof;
        public BoundedLines(Reader reader) { this.reader = reader; }

        public String readLine() throws IOException {
            // Once end of stream has been seen, every later call returns null without reading.
            if (eof) return null;
            StringBuilder out = new StringBuilder();
            while (true) {
                if (position == count) {
                    count = reader.read(buffer);
                    position = 0;
                    if (count < 0) {
                        eof = true;
                        // Trailing text with no final newline is still returned as a last line.
                        return out.length() == 0 ? null : out.toString();
                    }
                }
                int end = position;
                while (end < count && buffer[end] != '\n') end++;
                // Checked before appending, so e.g. 262000 buffered plus a 200-char chunk (262200)
                // throws rather than growing past the cap.
                if (out.length() + end - position > 262144) {
                    throw new IOException("Plugin response too large");
                }
                out.append(buffer, position, end - position);
                position = end;
                // A newline was found; stepping past it lets the next call start on the following
                // line.
                if (end < count) {
                    position++;
                    return out.toString();
                }
            }
        }
    }

    private final String host, deviceName; private final int port;
    public final boolean pluginProtocol;
    private final String code;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Once false, send refuses every message; nothing sets it back to true.
     */
    private final AtomicBoolean accepting = new AtomicBoolean(true);
    /**
     * One writer thread and a 512-slot queue. When the queue is full or the executor is shut down,
     * execute throws and send closes the connection.
     */
    private final ThreadPoolExecutor outgoing = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(512), runnable -> {
                Thread thread = new Thread(runnable, "ForestRemoteWriter");
                thread.setDaemon(true);
                return thread;
            });
    private final Object writerLock = new Object();
    private volatile Socket socket; private volatile BufferedWriter writer; private volatile Thread worker;
    private volatile long lastReceived;
    /**
     * pendingState holds only the newest unseen state, and statePosted keeps at most one delivery
     * runnable queued on the main thread.
     */
    private final AtomicReference<PluginState> pendingState = new AtomicReference<>();
    private final AtomicBoolean statePosted = new AtomicBoolean();
    /**
     * Ids of gestures sent with op "begin" but not yet "end"; the heartbeat re-sends a begin for
     * each.
     */
    private final Set<String> held = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ForestRemoteHeartbeat");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Used only in USB mode, where receiveMidi rebuilds full states from the cache.
     */
    private final MidiStateCache midiState = new MidiStateCache();
    private MidiTransport usb;
    private String usbPath, usbTarget, usbSession;
    private PluginState midiPrevious;

    public RemoteConnection(String host, int port, String deviceName, Listener listener) {
        this(host, port, deviceName, false, "", listener);
    }

    public RemoteConnection(String host, int port, String deviceName, boolean usePluginProtocol,
                            String pairingCode, Listener listener) {
        pluginProtocol = usePluginProtocol; code = pairingCode; this.host = host; this.port = port; this.deviceName = deviceName; this.listener = listener;
    }

    /**
     * USB sessions force plugin protocol with host "usb" and port 0, and get a random session id
     * that goes with every usb.send.
     */
    public RemoteConnection(MidiTransport usb, String path, String target, String code, Listener listener) {
        this("usb", 0, "USB", true, code, listener);
        this.usb = usb; usbPath = path; usbTarget = target; usbSession = UUID.randomUUID().toString();
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
    public boolean isRunning() { return running.get(); }
    public long lastReceivedAt() { return lastReceived; }
    public String midiSession() { return usbSession; }

    public void connect() {
        // A call while already running does nothing.
        if (!running.compareAndSet(false, true)) return;
        if (usb != null) {
            lastReceived = SystemClock.elapsedRealtime();
            // The USB hello adds "delta": true; a JSONException here is dropped and the session
            // still reports connected.
            try { send(PluginProtocol.hello(code).put("delta", true)); } catch (JSONException ignored) {}
            heartbeat.scheduleAtFixedRate(this::sendHeartbeat, 1, 1, TimeUnit.SECONDS);
            // Re-checks running because close may happen before this runnable executes.
            mainHandler.post(() -> { if (running.get()) listener.onConnected(this); });
            return;
        }
        worker = new Thread(() -> {
            String reason = "Connection closed";
            try {
                Socket socket = new Socket();
                this.socket = socket;
                // Connection times out after 3500 ms. In plugin mode any read waiting longer than
                // 8000 ms throws and ends the session through the catch block.
                socket.connect(new InetSocketAddress(host, port), 3500);
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                if (pluginProtocol) socket.setSoTimeout(8000);
                writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                lastReceived = SystemClock.elapsedRealtime();
                if (pluginProtocol) {
                    send(PluginProtocol.hello(code));
                    heartbeat.scheduleAtFixedRate(this::sendHeartbeat, 1, 1, TimeUnit.SECONDS);
                } else {
                    send(Protocol.clientHello(deviceName));
                    send(Protocol.subscribe());
                }
                mainHandler.post(() -> listener.onConnected(this));
                String line; String lastPluginLine = null; PluginState lastPluginState = null;
                BoundedLines lines = new BoundedLines(reader);
                while (running.get() && (line = lines.readLine()) != null) {
                    lastReceived = SystemClock.elapsedRealtime();
                    // lastPluginLine is set only after a state parsed, so an exact repeat of the
                    // last accepted state line is skipped before any JSON parsing, even with other
                    // messages in between.
                    if (pluginProtocol && line.equals(lastPluginLine)) continue;
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    final JSONObject message;
                    // Lines that are not valid JSON objects are dropped silently.
                    try { message = new JSONObject(line); } catch (JSONException ignored) { continue; }
                    if (pluginProtocol && "state".equals(message.optString("type"))) {
                        try {
                            // Passing the last state lets parameters keep their previous display
                            // strings.
                            PluginState state = new PluginState(message, lastPluginState);
                            pendingState.set(state);
                            postLatestState();
                            lastPluginLine = line;
                            lastPluginState = state;
                            continue;
                        } catch (JSONException ignored) {}
                        // A state that fails to parse is passed on as a plain message.
                    }
                    mainHandler.post(new ConnectionActionRunnable(this, message, 0));
                }
            } catch (Exception e) {
                // The message is the exception text, or the class name when there is none. The
                // error is reported only while still running, so a close() that sets running false
                // first and then closes the socket does not produce an error callback.
                reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                String error = reason;
                if (running.get()) mainHandler.post(() -> listener.onConnectionError(this, error));
            } finally {
                // Runs on every exit (end of stream, error or close): it stops writer and
                // heartbeat and always posts onDisconnected.
                accepting.set(false);
                running.set(false); closeSocketOnly(); outgoing.shutdownNow(); heartbeat.shutdownNow();
                String disconnectReason = reason;
                mainHandler.post(() -> listener.onDisconnected(this, disconnectReason));
            }
        }, "ForestRemoteSocket");
        worker.setDaemon(true); worker.start();
    }

    /**
     * Synchronized with sendHeartbeat, so held is updated and messages queued in one order. It
     * returns false when not running, no longer accepting, before the TCP writer exists, or for
     * null. In plugin mode an "end" op removes its id even when the id is empty.
     */
    public synchronized boolean send(JSONObject message) {
        if (!running.get() || !accepting.get() || (writer == null && usb == null) || message == null) return false;
        String line = message.toString();
        if (pluginProtocol) {
            String op = message.optString("op"), id = message.optString("id");
            if (op.equals("begin") && !id.isEmpty()) held.add(id);
            if (op.equals("end")) held.remove(id);
        }
        if (usb != null) {
            usb.send(usbPath, usbTarget, usbSession, message);
            return true;
        }
        try {
            // True here means queued, not written; the write happens later on the writer thread.
            outgoing.execute(() -> writeLine(line));
        } catch (RejectedExecutionException ignored) {
            close();
            return false;
        }
        return true;
    }

    /**
     * Handles messages arriving from the USB side. "gone" closes the session. state, update and
     * alive go to the cache, and a non-null result becomes a new PluginState. A JSONException asks
     * the plugin to resync, and any other type goes straight to onMessage on the calling thread.
     */
    public void receiveMidi(JSONObject message) {
        if (!running.get()) return;
        lastReceived = SystemClock.elapsedRealtime();
        if ("gone".equals(message.optString("type"))) {
            close();
            return;
        }
        if ("state".equals(message.optString("type"))
                || "update".equals(message.optString("type"))
                || "alive".equals(message.optString("type"))) {
            try {
                JSONObject full = midiState.accept(message);
                if (full != null) {
                    midiPrevious = new PluginState(full, midiPrevious);
                    pendingState.set(midiPrevious);
                    postLatestState();
                }
            } catch (JSONException ignored) {
                try { send(new JSONObject().put("op", "resync")); } catch (JSONException ignoredResync) {}
            }
            return;
        }
        notifyMessage(this, message);
    }

    /**
     * Calls the listener directly on the caller's thread, with no hop to the main looper.
     */
    public static void notifyMessageFromLoop(RemoteConnection connection, JSONObject message) {
        connection.listener.onMessage(connection, message);
    }

    /**
     * Same direct call as notifyMessageFromLoop, on the caller's thread.
     */
    public static void notifyMessage(RemoteConnection connection, JSONObject message) {
        connection.listener.onMessage(connection, message);
    }

    /**
     * Stops new sends and the heartbeat, then queues close behind lines already waiting so they
     * are written first. Close also runs on the main thread after 400 ms, even if the writer has
     * not reached it. A second close finds running already false.
     */
    public void finishAndClose() {
        accepting.set(false); held.clear(); heartbeat.shutdownNow();
        if (usb != null) { close(); return; }
        try { outgoing.execute(this::close); } catch (RejectedExecutionException ignored) { close(); }
        mainHandler.postDelayed(this::close, 400L);
    }

    /**
     * Runs every second: a ping, then a begin with value 0 for each held id. After close these
     * sends simply return false.
     */
    private synchronized void sendHeartbeat() {
        try {
            send(PluginProtocol.ping());
            for (String id : held) send(PluginProtocol.gesture(id, "begin", 0));
        } catch (JSONException ignored) {}
    }

    /**
     * writer is read once into a local, so closeSocketOnly nulling the field mid-write cannot
     * cause a NullPointerException. Any IOException closes the whole connection.
     */
    private void writeLine(String line) {
        BufferedWriter output = writer;
        if (!running.get() || output == null) return;
        synchronized (writerLock) {
            try {
                output.write(line);
                output.newLine();
                output.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    /**
     * If states A, B and C arrive before the runnable runs, only C is delivered. The flag is
     * cleared before re-checking, so a state set during delivery gets its own post.
     */
    private void postLatestState() {
        if (!statePosted.compareAndSet(false, true)) return;
        mainHandler.post(() -> {
            PluginState state = pendingState.getAndSet(null);
            if (state != null && running.get()) listener.onPluginState(this, state);
            statePosted.set(false);
            if (pendingState.get() != null && running.get()) postLatestState();
        });
    }

    private void closeSocketOnly() {
        // Fields are cleared first so send and writeLine stop using the streams before the socket
        // is closed.
        Socket closing = socket; socket = null; writer = null;
        if (closing != null) { try { closing.close(); } catch (IOException ignored) {} }
    }

    /**
     * Callable from any thread. Clearing pendingState makes a queued delivery find nothing.
     * getAndSet means only the first close of a running USB session sends bye and posts
     * onDisconnected; in TCP mode the worker's finally posts it instead.
     */
    @Override public void close() {
        accepting.set(false); held.clear(); heartbeat.shutdownNow(); pendingState.set(null);
        boolean wasRunning = running.getAndSet(false);
        if (usb != null && wasRunning) {
            // Goes straight to usb.send because send would refuse now that running and accepting
            // are false.
            try { usb.send(usbPath, usbTarget, usbSession, new JSONObject().put("op", "bye")); } catch (JSONException ignored) {}
            mainHandler.post(() -> listener.onDisconnected(this, "USB disconnected"));
        }
        closeSocketOnly(); outgoing.shutdownNow();
        Thread thread = worker;
        // The interrupt, together with closing the socket, unblocks the reader thread so its
        // finally block runs.
        if (thread != null) thread.interrupt();
    }
}
