/*
 * Finds plugin instances on the local network by sending a JSON discover request by UDP broadcast
 * every 3 seconds on one background thread, then passing each matching reply to the listener on
 * the main thread. A generation counter ties each thread to one start call: stop and start both
 * bump it, and the thread, the main-thread callback and the socket cleanup each check that their
 * captured value is still current. Stop also closes the socket, so a blocked receive fails and the
 * loop ends.
 */
package com.ixderix.forestreverbremote;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class DirectDiscovery {
    public interface Listener {
        void found(String id, String name, String host, int port, boolean codeRequired);
    }

    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile DatagramSocket socket;
    private volatile int generation;

    public DirectDiscovery(Listener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        stop();
        int value = ++generation;
        // The daemon flag keeps a left-over discovery thread from holding the process open.
        Thread thread = new Thread(() -> run(value), "ForestDirectDiscovery");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        ++generation;
        // Closing the socket wakes a receive that is waiting, and the thread then leaves through
        // the catch.
        DatagramSocket active = socket;
        socket = null;
        if (active != null)
            active.close();
    }

    private void run(int value) {
        try (DatagramSocket active = new DatagramSocket()) {
            // The generation is checked under the same lock stop uses, so a stop that came first
            // keeps this socket from being published and the thread returns at once.
            synchronized (this) {
                if (value != generation)
                    return;
                socket = active;
            }
            active.setBroadcast(true);
            // The 500 ms timeout lets the loop recheck the generation and the announcement time
            // even when no replies arrive.
            active.setSoTimeout(500);
            long nextAnnouncement = 0;
            String nonce = "";
            while (value == generation) {
                if (System.currentTimeMillis() >= nextAnnouncement) {
                    // Each announcement gets a new nonce, and replies that carry an older nonce
                    // are dropped below.
                    nonce = UUID.randomUUID().toString().replace("-", "");
                    byte[] body = new JSONObject().put("op", "discover")
                            .put("product", "ForestReverb").put("version", 1).put("nonce", nonce)
                            .toString().getBytes(StandardCharsets.UTF_8);
                    // The set removes duplicates, so an address reached both as the global
                    // broadcast and as an interface broadcast is sent only once.
                    HashSet<InetAddress> addresses = new HashSet<>();
                    // The forest.discovery.address property sends to that one address instead.
                    String only = System.getProperty("forest.discovery.address");
                    addresses.add(InetAddress.getByName(only == null ? "255.255.255.255" : only));
                    if (only == null) for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        if (!network.isUp() || network.isLoopback())
                            continue;
                        for (InterfaceAddress address : network.getInterfaceAddresses()) {
                            if (address.getBroadcast() != null)
                                addresses.add(address.getBroadcast());
                        }
                    }
                    // A send that fails for one address is skipped, so the other addresses still
                    // get the request.
                    for (InetAddress address : addresses) {
                        try {
                            active.send(new DatagramPacket(body, body.length, address, PluginProtocol.DISCOVERY_PORT));
                        } catch (IOException ignored) {
                        }
                    }
                    nextAnnouncement = System.currentTimeMillis() + 3000;
                }
                byte[] buffer = new byte[1500];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    active.receive(packet);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                // A reply that fills the whole 1500-byte buffer may have been cut short, so it is
                // dropped instead of parsed.
                if (packet.getLength() >= buffer.length)
                    continue;
                JSONObject response;
                try {
                    response = new JSONObject(new String(buffer, 0, packet.getLength(),
                            StandardCharsets.UTF_8));
                } catch (JSONException ignored) {
                    continue;
                }
                if (!"forest_discovery".equals(response.optString("type")) ||
                        !"ForestReverb".equals(response.optString("product")) || response.optInt("version") != 1 ||
                        !nonce.equals(response.optString("nonce"))) {
                    continue;
                }
                int port = response.optInt("port");
                String id = response.optString("instance");
                String name = response.optString("name", "Forest Reverb");
                // Replies with an empty or longer-than-128-character instance, or a port outside 1
                // to 65535, are skipped; a missing port reads as 0 and fails here.
                if (id.isEmpty() || id.length() > 128 || port < 1 || port > 65535)
                    continue;
                String host = packet.getAddress().getHostAddress();
                boolean codeRequired = response.optBoolean("codeRequired");
                main.post(() -> {
                    // Checking again on the main thread keeps replies that were queued before stop
                    // from reaching the listener.
                    if (value == generation)
                        listener.found(id, name, host, port, codeRequired);
                });
            }
        } catch (Exception ignored) {
        } finally {
            synchronized (this) {
                // The socket is cleared only while this thread is current, so a newer thread's
                // socket is not erased.
                if (value == generation)
                    socket = null;
            }
        }
    }
}
