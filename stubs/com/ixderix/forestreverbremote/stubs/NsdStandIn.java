/*
 * Every 50 ms on the main looper, looks up the discovery and resolve listeners registered with the
 * shadowed NsdManager. It hands each new discovery listener every service of its type, and answers
 * each new resolve listener with loopback and the matching port. close stops the polling.
 */
package com.ixderix.forestreverbremote.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the network's DNS-SD: announces the plugin stand-in's services of both types to the
 * app's NsdManager discovery listeners (through Robolectric's ShadowNsdManager) and resolves them to
 * loopback and their ports. It runs on the main looper, every 50 ms, until closed.
 */
public final class NsdStandIn implements Runnable, AutoCloseable {
    public static final String PLUGIN_TYPE = "_forestreverb._tcp.", LEGACY_TYPE = "_forest-reverb._tcp.";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<NsdServiceInfo> services = new ArrayList<>();
    private final List<Integer> ports = new ArrayList<>();
    private final Set<Object> served = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean open = true;

    /** Announces to the NsdManager of this context (the activity's). */
    public NsdStandIn(Context context, PluginStandIn plugin) {
        this.context = context;
        for (PluginStandIn.Instance instance : plugin.instances) add("Forest Reverb " + instance.id, PLUGIN_TYPE, instance.port());
        add("Forest Reverb Test Server", LEGACY_TYPE, plugin.testPort());
        main.post(this);
    }

    private void add(String name, String type, int port) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        services.add(info);
        ports.add(port);
    }

    @Override public void run() {
        if (!open) return;
        NsdManager manager = context.getSystemService(NsdManager.class);
        for (NsdServiceInfo info : services) {
            for (NsdManager.DiscoveryListener listener : shadowOf(manager).getDiscoveryListeners(info.getServiceType())) {
                if (served.add(listener)) for (NsdServiceInfo found : services) if (found.getServiceType().equals(info.getServiceType())) listener.onServiceFound(found);
            }
            List<NsdManager.ResolveListener> resolving = shadowOf(manager).getResolveListeners(info);
            for (NsdManager.ResolveListener listener : resolving == null ? new ArrayList<NsdManager.ResolveListener>() : resolving) {
                if (!served.add(listener)) continue;
                NsdServiceInfo resolved = new NsdServiceInfo();
                resolved.setServiceName(info.getServiceName());
                resolved.setServiceType(info.getServiceType());
                resolved.setHost(InetAddress.getLoopbackAddress());
                resolved.setPort(ports.get(services.indexOf(info)));
                listener.onServiceResolved(resolved);
            }
        }
        main.postDelayed(this, 50);
    }

    @Override public void close() {
        open = false;
        main.removeCallbacks(this);
    }
}
