package com.ixderix.forestreverbremote;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

/**
 * The coordinator's network callback. Binder threads deliver the callbacks, so each one is posted
 * to the main thread, where the coordinator searches again.
 */
final class CoordinatorNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final RemoteCoordinator coordinator;
    private final Handler main = new Handler(Looper.getMainLooper());

    CoordinatorNetworkCallback(RemoteCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    @Override public void onAvailable(Network network) {
        main.post(new TargetActionRunnable(this, 0));
    }

    @Override public void onLost(Network network) {
        main.post(new TargetArgActionRunnable(this, network, 0));
    }

    public static void relayAvailable(CoordinatorNetworkCallback callback) {
        callback.coordinator.networkChanged();
    }

    public static void relayLost(CoordinatorNetworkCallback callback, Network network) {
        callback.coordinator.networkChanged();
    }
}
