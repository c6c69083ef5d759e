/*
 * Carries JSON messages over USB MIDI devices. It opens port zero in each direction on each USB
 * device, and on each virtual device whose name contains "usb", keeping one Link per device keyed
 * "usb:<id>". Outgoing envelopes carry a random client id, are encoded by MidiWire and are written
 * on one background thread. Incoming bytes are reassembled per link, filtered to this client and
 * handed to the Listener on the main thread. A generation counter, bumped by start and stop, lets
 * late callbacks from an earlier run detect that they are stale and do nothing.
 */
package com.ixderix.forestreverbremote;

import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UsbMidiHub implements MidiTransport {
    /**
     * Limit on pending write tasks; once it is full, execute throws RejectedExecutionException and
     * send drops the link.
     */
    private static final int QUEUE_CAPACITY = 128;
    /**
     * Largest catalog instances array still passed to the listener.
     */
    private static final int MAXIMUM_PROBE_INSTANCES = 128;
    private static final long PROBE_INTERVAL_MS = 2_000L;
    /**
     * Used for both the check and the reopen delay, so a stuck device is reopened about 1000 ms
     * after the status event.
     */
    private static final long REOPEN_WATCHDOG_MS = 500L;

    private final MidiManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Replies whose envelope client differs from this value are ignored, so a device shared with
     * other hubs only delivers this hub's traffic.
     */
    private final String client = UUID.randomUUID().toString();
    /**
     * Concurrent because send tasks read it on the writer thread while device events change it on
     * the main thread.
     */
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    /**
     * Ids of devices with an openDevice call in flight, so repeated added or status events do not
     * open one device twice.
     */
    private final Set<Integer> opening = new HashSet<>();
    /**
     * Latest open count of output port zero per device id, read by the watchdog when it fires.
     */
    private final Map<Integer, Integer> outputCounts = new HashMap<>();
    /**
     * Random value from 1 to 2^42 - 1, passed to MidiWire.encode with every outgoing message.
     */
    private final long sender = ThreadLocalRandom.current().nextLong(1, 1L << 42);
    private final AtomicInteger sequence = new AtomicInteger();
    private Listener listener;
    private ThreadPoolExecutor writer;
    private boolean running;
    /**
     * Captured as a token by delayed and asynchronous work; a mismatch means stop or a restart
     * happened since.
     */
    private int generation;
    private final MidiManager.DeviceCallback callback = new MidiManager.DeviceCallback() {
        @Override public void onDeviceAdded(MidiDeviceInfo info) {
            open(info);
        }

        @Override public void onDeviceRemoved(MidiDeviceInfo info) {
            // Only a device that had a Link is reported lost.
            String path = "usb:" + info.getId();
            Link link = links.remove(path);
            if (link != null) {
                link.close();
                listener.lost(path);
            }
        }

        @Override public void onDeviceStatusChanged(MidiDeviceStatus status) {
            if (!running) return;
            MidiDeviceInfo info = status.getDeviceInfo();
            if (info.getOutputPortCount() == 0) return;
            // Recorded before the check so a later status event can cancel a pending watchdog by
            // storing a nonzero count.
            outputCounts.put(info.getId(), status.getOutputPortOpenCount(0));
            open(info);
            String path = "usb:" + info.getId();
            Link link = links.get(path);
            final int token = generation;
            // The watchdog is armed only for an existing link whose port zero currently has no
            // opener.
            if (link == null || status.getOutputPortOpenCount(0) != 0) return;
            // If port zero is still closed after a short delay, drop the link
            // and try to open the device again.
            main.postDelayed(() -> {
                Integer latest = outputCounts.get(info.getId());
                // Example: a count of 0 at t arms the check for t+500; a status with count 1 at
                // t+200 overwrites the map entry, and the check then leaves the link alone.
                if (running && generation == token && links.get(path) == link && (latest == null || latest == 0)) {
                    links.remove(path);
                    link.close();
                    listener.lost(path);
                    main.postDelayed(() -> {
                        if (running && generation == token) open(info);
                    }, REOPEN_WATCHDOG_MS);
                }
            }, REOPEN_WATCHDOG_MS);
        }
    };
    private final Runnable probe = new Runnable() {
        @Override public void run() {
            if (!running) return;
            // Periodically re-sends discovery on every open link.
            for (String path : links.keySet()) discover(path);
            // Reschedules itself; stop removes it with removeCallbacks.
            main.postDelayed(this, PROBE_INTERVAL_MS);
        }
    };

    public UsbMidiHub(Context context) {
        // Null when the platform has no MIDI service; available and start check for this.
        manager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
    }

    public boolean available() { return manager != null; }

    @Override public boolean present(String path) { return links.containsKey(path); }

    /**
     * Silently does nothing when the path has no open link or the hub is stopped. Encoding runs on
     * the caller's thread and consumes a sequence number even if queuing later fails.
     */
    @Override public void send(String path, String target, String session, JSONObject body) {
        Link link = links.get(path);
        ThreadPoolExecutor queue = writer;
        if (link == null || queue == null || !link.open) return;
        try {
            JSONObject envelope = new JSONObject()
                    .put("client", client)
                    .put("target", target)
                    .put("session", session)
                    .put("body", body);
            List<byte[]> messages = MidiWire.encode(
                    envelope.toString().getBytes(StandardCharsets.UTF_8), sequence.getAndIncrement(), sender);
            queue.execute(() -> {
                // Rechecked on the writer thread because the link may have closed or been replaced
                // after this task was queued.
                if (!link.open || links.get(path) != link) return;
                try {
                    for (byte[] message : messages) link.output.send(message, 0, message.length);
                } catch (IOException error) {
                    // Failure cleanup runs on the main thread; the identity check keeps a newer
                    // link for the same path from being removed.
                    main.post(() -> {
                        if (links.get(path) == link) {
                            links.remove(path);
                            link.close();
                            listener.lost(path);
                        }
                    });
                }
            });
        } catch (JSONException ignored) {
        } catch (RejectedExecutionException oversubscribed) {
            // A full write queue is treated like a broken link.
            main.post(() -> {
                if (links.get(path) == link) {
                    links.remove(path);
                    link.close();
                    listener.lost(path);
                }
            });
        }
    }

    @Override public void setListener(Listener listener) { this.listener = listener; }

    @Override public void start() {
        if (running || manager == null) return;
        running = true;
        // Invalidates tokens held by callbacks from any earlier run.
        generation++;
        // One writer per hub preserves each MIDI connection order.
        writer = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(QUEUE_CAPACITY),
                runnable -> { Thread thread = new Thread(runnable, "ForestUSBWriter"); thread.setDaemon(true); return thread; });
        // Device events arrive on the main looper, the same thread as the watchdog, the probe and
        // listener delivery.
        manager.registerDeviceCallback(callback, main);
        for (MidiDeviceInfo info : manager.getDevices()) open(info);
        main.post(probe);
    }

    @Override public void stop() {
        if (!running) return;
        running = false;
        generation++;
        main.removeCallbacks(probe);
        manager.unregisterDeviceCallback(callback);
        opening.clear();
        outputCounts.clear();
        // Links are closed without calling listener.lost.
        for (Link link : links.values()) link.close();
        links.clear();
        // Interrupts the writer and discards queued writes.
        if (writer != null) writer.shutdownNow();
        writer = null;
    }

    private void discover(String path) {
        // Discovery is sent with an empty target and session.
        try { send(path, "", "", new JSONObject().put("op", "discover")); }
        catch (JSONException ignored) {}
    }

    private void open(MidiDeviceInfo info) {
        if (!running || info.getInputPortCount() == 0 || info.getOutputPortCount() == 0) return;
        String name = info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME, "");
        // Example: a virtual device named "Virtual USB Port" passes, because its lowercase name
        // contains "usb".
        if (info.getType() != MidiDeviceInfo.TYPE_USB
                && (info.getType() != MidiDeviceInfo.TYPE_VIRTUAL || !name.toLowerCase(Locale.ROOT).contains("usb"))) {
            return;
        }
        String path = "usb:" + info.getId();
        // Returns when a link exists or when opening.add reports that an open is already pending.
        if (links.containsKey(path) || !opening.add(info.getId())) return;
        final int token = generation;
        manager.openDevice(info, device -> {
            // Cleared first so a later event can retry, even when this open fails.
            opening.remove(info.getId());
            if (device == null) return;
            // A result from a stopped or restarted run is closed rather than used.
            if (!running || generation != token) {
                try { device.close(); } catch (IOException ignored) {}
                return;
            }
            // Named from this side: output is the device's input port, written to by send; input
            // is the device's output port, read by the receiver.
            MidiInputPort output = device.openInputPort(0);
            MidiOutputPort input = device.openOutputPort(0);
            // If either port fails to open, everything is closed and nothing is retried until
            // another device event calls open.
            if (output == null || input == null) {
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                    device.close();
                } catch (IOException ignored) {}
                return;
            }
            Link link = new Link(path, device, output, input);
            links.put(path, link);
            input.connect(new MidiReceiver() {
                @Override public void onSend(byte[] data, int offset, int count, long timestamp) {
                    // Reassembly and JSON parsing run on the thread that calls onSend; only
                    // delivery is posted to the main thread.
                    for (byte[] message : link.decoder.append(data, offset, count, SystemClock.elapsedRealtime())) {
                        try {
                            JSONObject envelope = new JSONObject(new String(message, StandardCharsets.UTF_8));
                            if (!client.equals(envelope.optString("client"))) continue;
                            JSONObject body = envelope.optJSONObject("body");
                            if (body == null) continue;
                            main.post(() -> {
                                // Dropped if the hub stopped or restarted, or this link was
                                // replaced, before the post ran.
                                if (!running || generation != token || links.get(path) != link) return;
                                if ("catalog".equals(body.optString("type"))) {
                                    // Catalogs above the instance limit are ignored.
                                    JSONArray instances = body.optJSONArray("instances");
                                    if (instances != null && instances.length() <= MAXIMUM_PROBE_INSTANCES) {
                                        // Host falls back to "legacy" when the catalog omits it.
                                        listener.catalog(path, body.optString("host", "legacy"), instances);
                                    }
                                } else {
                                    // Every body whose type is not catalog goes here, with target
                                    // and session becoming "" when missing.
                                    listener.message(path, envelope.optString("target"),
                                            envelope.optString("session"), body);
                                }
                            });
                        } catch (JSONException ignored) {}
                    }
                }
            });
            // Discovery is sent at once; the probe repeats it every PROBE_INTERVAL_MS.
            discover(path);
        }, main);
    }

    /**
     * Holds one opened device, its two port-zero ports and a per-link decoder; open is volatile
     * because writer-thread tasks read it after close clears it on the main thread.
     */
    public final class Link {
        final String path;
        final MidiDevice device;
        final MidiInputPort output;
        final MidiOutputPort input;
        final MidiWire decoder = new MidiWire();
        volatile boolean open = true;

        public Link(String path, MidiDevice device, MidiInputPort output, MidiOutputPort input) {
            this.path = path;
            this.device = device;
            this.output = output;
            this.input = input;
        }

        public void close() {
            // Cleared first so queued write tasks skip this link; each later close swallows its
            // own IOException so the others still run.
            open = false;
            try { input.close(); } catch (IOException ignored) {}
            try { output.close(); } catch (IOException ignored) {}
            try { device.close(); } catch (IOException ignored) {}
        }
    }
}
