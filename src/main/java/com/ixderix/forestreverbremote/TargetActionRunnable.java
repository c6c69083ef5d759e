package com.ixderix.forestreverbremote;

/**
 * Runnable that invokes a zero-argument static helper on the captured
 * target, chosen by {@code mode}.
 */
public final class TargetActionRunnable implements Runnable {
    public final int mode; // 0 = relayAvailable, 1 = fetchFeed, otherwise triggerPageHold
    public final Object target;

    public TargetActionRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target must be the type this mode expects, or the cast throws ClassCastException
        // when run. Any unlisted mode goes to triggerPageHold.
        switch (mode) {
            case 0: CoordinatorNetworkCallback.relayAvailable((CoordinatorNetworkCallback) target); break;
            case 1: RemoteUpdateChecker.fetchFeed((RemoteUpdateChecker) target); break;
            default: ForestRemoteView.triggerPageHold((ForestRemoteView) target); break;
        }
    }
}
