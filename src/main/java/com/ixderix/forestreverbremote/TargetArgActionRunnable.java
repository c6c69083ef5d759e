package com.ixderix.forestreverbremote;

import android.net.Network;

/**
 * Runnable that invokes a one-argument static helper on the captured
 * target with the captured argument, chosen by {@code mode}.
 */
public final class TargetArgActionRunnable implements Runnable {
    public final int mode; // 0 = relayLost, 1 = onFeedFetched, otherwise applyInstance
    public final Object target;
    public final Object argument;

    public TargetArgActionRunnable(Object target, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // The target and the argument are both cast according to the mode. A mismatched pair fails
        // with ClassCastException only when run, not when constructed. Modes other than 0 and 1
        // reach applyInstance.
        switch (mode) {
            case 0: CoordinatorNetworkCallback.relayLost((CoordinatorNetworkCallback) target, (Network) argument); break;
            case 1: RemoteUpdateChecker.onFeedFetched((RemoteUpdateChecker) target, (String) argument); break;
            default: MainActivity.applyInstance((MainActivity) target, (RemoteModel.InstanceInfo) argument); break;
        }
    }
}
