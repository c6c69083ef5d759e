/*
 * Browses the local network over DNS-SD for one service type, resolves each found service to an
 * address and port one at a time, and reports the sorted list and the discovery status to a
 * Listener on the main thread. start() takes a multicast lock and registers a discovery listener.
 * Found services wait in a FIFO queue that resolveNext() drains with an 80 ms pause between
 * resolutions, and resolved entries are kept by host:port. A generation counter, captured as a
 * token by each callback and posted message, lets stop() or a new start() silence work from an
 * earlier run.
 */
package com.ixderix.forestreverbremote;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NsdDiscovery {
    /**
     * Both callbacks are posted through mainHandler, so they run on the main looper, and only if
     * the run that posted them is still current.
     */
    public interface Listener {
        void onServicesChanged(List<DiscoveredService> services);
        void onDiscoveryStateChanged(boolean discovering,
                                     String status);
    }

    public static final class DiscoveredService {
        public final String serviceName;
        public final String host;
        public final int port;

        public DiscoveredService(String serviceName,
                                 String host,
                                 int port) {
            this.serviceName = serviceName;
            this.host = host;
            this.port = port;
        }

        /**
         * Serves as the map key, so two advertisements that resolve to the same host and port keep
         * only the later one.
         */
        public String key() {
            return host + ':' + port;
        }

        @Override public String toString() {
            return serviceName + "  ·  " + host + ':' + port;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final NsdManager nsdManager;
    private final WifiManager.MulticastLock multicastLock;
    private final Listener listener;

    private final String serviceType;
    /**
     * Locked on its own monitor rather than on this, because onServiceLost and onServiceResolved
     * change it without holding the instance lock; snapshot() re-sorts by name, so insertion order
     * is not what the listener sees.
     */
    private final Map<String, DiscoveredService> services = new LinkedHashMap<>();
    /**
     * Services waiting to be resolved, guarded by this; resolving marks the single resolution
     * allowed in flight.
     */
    private final ArrayDeque<NsdServiceInfo> resolveQueue = new ArrayDeque<>();

    private boolean discovering;
    private boolean resolving;
    // Bumped on every start/stop so callbacks from an older run are ignored.
    private volatile int generation;
    private NsdManager.DiscoveryListener discoveryListener;

    public NsdDiscovery(Context context, Listener listener) { this(context, listener, Protocol.SERVICE_TYPE); }
    public NsdDiscovery(Context context, Listener listener, String serviceType) {
        this.serviceType = serviceType;
        this.listener = listener;
        // May be null, in which case start() and resolveNext() return without doing anything.
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager no lock is created, and discovery still runs unlocked.
        if (wifiManager == null) {
            multicastLock = null;
        } else {
            multicastLock =
                    wifiManager.createMulticastLock("ForestReverbRemoteNsd");
            // Not reference counted, so one release in stop() or a failed start undoes any number
            // of acquires; start() also skips acquire while held.
            multicastLock.setReferenceCounted(false);
        }
    }

    /**
     * Returns at once while a run is active. If the lock cannot be acquired it reports the failure
     * and leaves discovering false, so a later call can retry.
     */
    public synchronized void start() {
        if (discovering || nsdManager == null) return;
        if (multicastLock != null && !multicastLock.isHeld()) {
            try {
                multicastLock.acquire();
            } catch (RuntimeException e) {
                postState(
                        false,
                        "Network discovery not permitted"
                );
                return;
            }
        }
        discovering = true;
        // A fresh token per run: once stop() or another start() bumps generation, callbacks
        // created here compare unequal and return.
        final int token = ++generation;
        discoveryListener = new NsdManager.DiscoveryListener() {
            // Resets to idle and releases the lock, so the next start() registers a new listener
            // and acquires the lock again.
            @Override public void onStartDiscoveryFailed(String type,
                                                         int error) {
                synchronized (NsdDiscovery.this) {
                    if (token != generation) return;
                    discovering = false;
                    postState(
                            false,
                            "DISCOVERY FAILED · " + error
                    );
                    safeStopInternal();
                    if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
                }
            }

            @Override public void onStopDiscoveryFailed(String type,
                                                        int error) {
                synchronized (NsdDiscovery.this) {
                    if (token != generation) return;
                    discovering = false;
                    postState(
                            false,
                            "DISCOVERY STOP ERROR · " + error
                    );
                    safeStopInternal();
                }
            }

            @Override public void onDiscoveryStarted(String type) {
                if (token != generation) return;
                discovering = true;
                postState(true, "SEARCHING LOCAL NETWORK");
            }

            @Override public void onDiscoveryStopped(String type) {
                if (token != generation) return;
                discovering = false;
                postState(false, "DISCOVERY STOPPED");
            }

            @Override public void onServiceFound(NsdServiceInfo info) {
                // Only exact matches on the requested type string are queued for resolution.
                if (token != generation || !serviceType.equals(info.getServiceType())) return;
                enqueueResolve(info);
            }

            @Override public void onServiceLost(NsdServiceInfo info) {
                if (token != generation) return;
                // Entries are matched by service name, not by host:port key, so every entry with
                // that name is dropped. The list is republished even when nothing matched.
                synchronized (services) {
                    for (Iterator<DiscoveredService> i =
                         services.values().iterator();
                         i.hasNext();) {
                        if (i.next().serviceName
                                .equals(info.getServiceName())) {
                            i.remove();
                        }
                    }
                }
                postServices();
            }
        };
        // A synchronous failure here undoes the setup: discovering goes back to false and the lock
        // is released.
        try {
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        } catch (RuntimeException e) {
            discovering = false;
            postState(
                    false,
                    e.getMessage() == null
                            ? "NSD UNAVAILABLE"
                            : e.getMessage()
            );
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        }
    }

    /**
     * Bumping generation first turns every pending callback and posted message from this run into
     * a no-op, including a queued finishResolveDelayed, so the listener gets nothing more until
     * the next start().
     */
    public synchronized void stop() {
        generation++;
        safeStopInternal();
        synchronized (services) { services.clear(); }
        resolveQueue.clear();
        // Cleared so the next run is not blocked by an old resolution whose completion will now be
        // ignored.
        resolving = false;
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    /**
     * Copies and sorts under the services lock, case-insensitively by name, so the caller gets a
     * read-only list unaffected by later map changes.
     */
    public List<DiscoveredService> snapshot() {
        synchronized (services) {
            List<DiscoveredService> list = new ArrayList<>(services.values());
            Collections.sort(list, new Comparator<DiscoveredService>() {
                @Override public int compare(DiscoveredService first,
                                             DiscoveredService second) {
                    return first.serviceName.compareToIgnoreCase(second.serviceName);
                }
            });
            return Collections.unmodifiableList(list);
        }
    }

    /**
     * Errors from stopServiceDiscovery, such as for a listener that was never registered, are
     * swallowed. The listener reference and the flag are cleared either way.
     */
    private void safeStopInternal() {
        if (nsdManager != null && discoveryListener != null) {
            try { nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (RuntimeException ignored) { }
        }
        discoveryListener = null;
        discovering = false;
    }

    /**
     * Skips a name that is already waiting in the queue. A name currently being resolved, or
     * already resolved, can still be queued again.
     */
    private synchronized void enqueueResolve(NsdServiceInfo info) {
        for (NsdServiceInfo queued : resolveQueue) {
            if (queued.getServiceName().equals(info.getServiceName())) return;
        }
        resolveQueue.addLast(info);
        resolveNext();
    }

    private synchronized void resolveNext() {
        if (resolving || resolveQueue.isEmpty() ||
                nsdManager == null) return;
        // Captured before the request so its callbacks can tell whether a stop() or restart
        // happened meanwhile.
        final int token = generation;
        final NsdServiceInfo info = resolveQueue.removeFirst();
        resolving = true;
        try {
            nsdManager.resolveService(info, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo info,
                                                      int errorCode) {
                    if (token == generation) finishResolve();
                }

                @Override public void onServiceResolved(NsdServiceInfo info) {
                    if (token != generation) return;
                    InetAddress address = info.getHost();
                    // A result without an address or with a non-positive port is not stored, but
                    // the queue still advances below.
                    if (address != null && info.getPort() > 0) {
                        DiscoveredService service =
                                new DiscoveredService(
                                        info.getServiceName(),
                                        address.getHostAddress(),
                                        info.getPort()
                                );
                        synchronized (services) {
                            services.put(service.key(), service);
                        }
                        postServices();
                    }
                    if (token == generation) finishResolve();
                }
            });
        } catch (RuntimeException e) { finishResolve(); }
    }

    /**
     * Waits 80 ms on the main thread before clearing resolving and starting the next resolution,
     * which spaces out requests to NsdManager. A stop() during the wait cancels the step through
     * the token.
     */
    private void finishResolve() {
        final int token = generation;
        mainHandler.postDelayed(() -> finishResolveDelayed(token), 80);
    }

    private void finishResolveDelayed(int token) {
        if (token != generation) return;
        synchronized (this) {
            resolving = false;
            resolveNext();
        }
    }

    /**
     * The snapshot is taken now on the calling thread and delivered on the main thread only if no
     * start or stop came in between.
     */
    private void postServices() {
        final List<DiscoveredService> copy = snapshot();
        final int token = generation;
        mainHandler.post(() -> deliverServices(token, copy));
    }

    private void deliverServices(int token,
                                 List<DiscoveredService> copy) {
        if (token == generation) listener.onServicesChanged(copy);
    }

    /**
     * The generation is captured at posting time, so a status posted just before stop() is dropped
     * rather than shown after it.
     */
    private void postState(final boolean active,
                           final String status) {
        final int token = generation;
        mainHandler.post(() -> {
            if (token == generation) {
                listener.onDiscoveryStateChanged(active, status);
            }
        });
    }
}
