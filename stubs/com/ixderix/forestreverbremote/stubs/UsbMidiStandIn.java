package com.ixderix.forestreverbremote.stubs;

import android.content.Context;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the USB MIDI link to the Mac: Robolectric shadows give the app's MidiManager one USB
 * device whose input port carries the app's SysEx bytes to the plugin stand-in's USB side, and whose
 * output port carries that side's bytes back to the receiver the app connects. The USB side answers
 * "discover" with its catalog and serves sessions with state, update (deltas), alive, error and gone.
 * The app's device callbacks are told when the device is plugged in (created) and out (closed).
 * src/test/resources/robolectric.properties installs the shadows for every test and the start.
 */
public final class UsbMidiStandIn implements AutoCloseable {
    static volatile UsbMidiStandIn current;
    /** The device callbacks that the app registered, with their handlers. */
    static final Map<MidiManager.DeviceCallback, Handler> callbacks = new ConcurrentHashMap<>();

    final MidiDeviceInfo info;
    private final PluginStandIn plugin;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final Map<Long, ByteArrayOutputStream> assemblies = new HashMap<>();
    /** Open sessions: session id to instance id. */
    public final Map<String, String> sessions = new HashMap<>();
    private volatile MidiReceiver toApp;
    private long message;

    /** Plugs the device in; the app's device callbacks are told, and its MidiManager lists it. */
    public UsbMidiStandIn(PluginStandIn plugin) {
        this.plugin = plugin;
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, "Forest USB MIDI");
        info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 7, 1, 1, new String[] {"in"}, new String[] {"out"}, properties, false, 0);
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, ReflectionHelpers.createNullProxy(IMidiManager.class));
        current = this;
        plugged(true);
    }

    @Override public void close() {
        current = null;
        plugged(false);
        worker.shutdownNow();
    }

    /** Tells each device callback of the app, on its handler, that the device came or went. */
    private void plugged(boolean in) {
        callbacks.forEach((callback, handler) -> handler.post(() -> {
            if (in) callback.onDeviceAdded(info);
            else callback.onDeviceRemoved(info);
        }));
    }

    public synchronized int sessionCount() { return sessions.size(); }

    /** Bytes the app wrote to the device's input port: SysEx frames carrying JSON envelopes. */
    void fromApp(InputPort port, byte[] bytes) {
        worker.execute(() -> {
            for (byte b : bytes) {
                int value = b & 0xFF;
                if (value == 0xF0) frame.reset();
                frame.write(value);
                if (value == 0xF7) {
                    byte[] json = chunk(frame.toByteArray());
                    frame.reset();
                    if (json != null) handle(port, new String(json, StandardCharsets.UTF_8));
                }
            }
        });
    }

    /** Reassembles one frame: F0 7D 46 52 02, session, message id, chunk offset and count, CRC-16. */
    private byte[] chunk(byte[] f) {
        if (f.length < 22 || f[1] != 0x7D || f[2] != 0x46 || f[3] != 0x52 || f[4] != 2) return null;
        long key = 0;
        for (int i = 5; i < 13; i++) key |= (long) f[i] << ((i - 5) * 7);
        int offset = f[13] | f[14] << 7, chunks = f[15] | f[16] << 7, crc = f[17] | f[18] << 7 | f[19] << 14;
        ByteArrayOutputStream data = offset == 0 ? new ByteArrayOutputStream() : assemblies.get(key);
        if (data == null) return null;
        assemblies.put(key, data);
        for (int i = 20; i < f.length - 1;) {
            int high = f[i++];
            for (int bit = 0; bit < 7 && i < f.length - 1; bit++) data.write(f[i++] | ((high >> bit) & 1) << 7);
        }
        if (offset + 1 < chunks) return null;
        assemblies.remove(key);
        byte[] json = data.toByteArray();
        return crc(json) == crc ? json : null;
    }

    static int crc(byte[] bytes) {
        int value = 0xFFFF;
        for (byte item : bytes) {
            value ^= (item & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) value = ((value << 1) ^ ((value & 0x8000) != 0 ? 0x1021 : 0)) & 0xFFFF;
        }
        return value;
    }

    private void handle(InputPort port, String text) {
        try {
            JSONObject envelope = new JSONObject(text), body = envelope.getJSONObject("body");
            String client = envelope.getString("client"), target = envelope.optString("target"), session = envelope.optString("session");
            String op = body.optString("op");
            if (op.equals("discover")) {
                JSONArray list = new JSONArray();
                for (PluginStandIn.Instance instance : plugin.instances) {
                    list.put(new JSONObject().put("id", instance.id).put("name", instance.name).put("codeRequired", instance.code != null));
                }
                reply(client, "", "", new JSONObject().put("type", "catalog").put("host", "Studio Mac").put("instances", list));
                return;
            }
            PluginStandIn.Instance instance = plugin.instance(target);
            if (instance == null) return;
            if (op.equals("hello")) {
                String refusal = instance.refusal(body.optString("code"));
                if (refusal != null) {
                    reply(client, target, session, new JSONObject().put("type", "error").put("message", refusal));
                    return;
                }
                synchronized (this) { sessions.put(session, target); }
                port.opened.add(session);
                reply(client, target, session, instance.state());
                return;
            }
            boolean known;
            synchronized (this) { known = sessions.containsKey(session); }
            // A session the plugin does not know (closed, or never opened) is gone.
            if (!known) {
                reply(client, target, session, new JSONObject().put("type", "gone").put("instance", target));
                return;
            }
            if (op.equals("bye")) {
                synchronized (this) { sessions.remove(session); }
            } else if (op.equals("ping")) {
                synchronized (instance) {
                    reply(client, target, session, new JSONObject().put("type", "alive").put("instance", target).put("revision", instance.revision));
                }
            } else if (op.equals("resync")) {
                reply(client, target, session, instance.state());
            } else {
                JSONObject update;
                synchronized (instance) {
                    List<String> changed = instance.apply(body);
                    if (changed == null) return;
                    JSONArray changes = new JSONArray();
                    for (String id : changed) {
                        PluginStandIn.Parameter p = instance.parameters.get(id);
                        changes.put(new JSONObject().put("id", id).put("value", p.value).put("text", p.text()));
                    }
                    update = changed.isEmpty() ? instance.state() : new JSONObject().put("type", "update").put("instance", target)
                            .put("base", instance.revision - 1).put("revision", instance.revision).put("changes", changes);
                }
                reply(client, target, session, update);
                instance.broadcast();
            }
        } catch (JSONException ignored) {}
    }

    private void reply(String client, String target, String session, JSONObject body) throws JSONException {
        byte[] json = new JSONObject().put("client", client).put("target", target).put("session", session).put("body", body)
                .toString().getBytes(StandardCharsets.UTF_8);
        int checksum = crc(json), chunks = (json.length + 383) / 384;
        long id = ++message;
        MidiReceiver receiver = toApp;
        for (int offset = 0; offset < chunks; offset++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int[] header = {0xF0, 0x7D, 0x46, 0x52, 2, 1, 0};
            for (int value : header) out.write(value);
            for (int i = 0; i < 6; i++) out.write((int) (id >> (7 * i)) & 0x7F);
            int[] fields = {offset & 0x7F, offset >> 7, chunks & 0x7F, chunks >> 7, checksum & 0x7F, (checksum >> 7) & 0x7F, checksum >> 14};
            for (int value : fields) out.write(value);
            for (int start = offset * 384, end = Math.min(json.length, start + 384); start < end; start += 7) {
                int high = 0, length = Math.min(7, end - start);
                for (int i = 0; i < length; i++) high |= ((json[start + i] & 0xFF) >> 7) << i;
                out.write(high);
                for (int i = 0; i < length; i++) out.write(json[start + i] & 0x7F);
            }
            out.write(0xF7);
            byte[] bytes = out.toByteArray();
            try { if (receiver != null) receiver.send(bytes, 0, bytes.length); } catch (IOException ignored) {}
        }
    }

    @Implements(MidiManager.class)
    public static class Manager {
        @Implementation protected MidiDeviceInfo[] getDevices() {
            UsbMidiStandIn device = current;
            return device == null ? new MidiDeviceInfo[0] : new MidiDeviceInfo[] {device.info};
        }

        /**
         * The handler goes into a ConcurrentHashMap, so a null handler throws here, whereas
         * Android accepts null and picks the callback thread itself.
         */
        @Implementation protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
            callbacks.put(callback, handler);
        }

        @Implementation protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
            callbacks.remove(callback);
        }

        /**
         * The info argument is ignored, and the result is posted to handler, so a null handler
         * throws, unlike Android, which accepts null; after close the listener gets null as the
         * device.
         */
        @Implementation protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
            MidiDevice device = current == null ? null : Shadow.newInstanceOf(MidiDevice.class);
            handler.post(() -> listener.onDeviceOpened(device));
        }
    }

    @Implements(MidiDevice.class)
    public static class Device {
        @Implementation protected MidiInputPort openInputPort(int port) {
            return ReflectionHelpers.callConstructor(MidiInputPort.class,
                    ReflectionHelpers.ClassParameter.from(FileDescriptor.class, new FileDescriptor()),
                    ReflectionHelpers.ClassParameter.from(int.class, port));
        }

        @Implementation protected MidiOutputPort openOutputPort(int port) { return Shadow.newInstanceOf(MidiOutputPort.class); }

        /**
         * Empty, unlike Android's MidiDevice.close: nothing is released.
         */
        @Implementation protected void close() {}
    }

    @Implements(MidiInputPort.class)
    public static class InputPort {
        /** The sessions opened through this port. */
        final Set<String> opened = ConcurrentHashMap.newKeySet();
        private boolean closed;

        @Implementation protected void onSend(byte[] message, int offset, int count, long timestamp) {
            UsbMidiStandIn device = current;
            byte[] copy = new byte[count];
            System.arraycopy(message, offset, copy, 0, count);
            if (device != null) device.fromApp(this, copy);
        }

        /**
         * This port's link is gone: the plugin side drops the sessions opened through it, once (the
         * port's finalizer calls close again).
         */
        @Implementation protected void close() {
            UsbMidiStandIn device = current;
            if (closed) return;
            closed = true;
            if (device != null) synchronized (device) { device.sessions.keySet().removeAll(opened); }
        }
    }

    @Implements(MidiOutputPort.class)
    public static class OutputPort {
        @Implementation protected void onConnect(MidiReceiver receiver) {
            UsbMidiStandIn device = current;
            if (device != null) device.toApp = receiver;
        }

        /**
         * Empty, unlike Android's: the port stays open and the receiver it connected keeps getting
         * replies.
         */
        @Implementation protected void close() {}
    }
}
