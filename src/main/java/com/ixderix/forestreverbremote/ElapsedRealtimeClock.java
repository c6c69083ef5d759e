/*
 * Supplies the coordinator's clock with milliseconds since boot, including time spent in deep
 * sleep.
 */
package com.ixderix.forestreverbremote;

import android.os.SystemClock;

/**
 * {@link RemoteCoordinator.Clock} backed by
 * {@link SystemClock#elapsedRealtime()}.
 */
public final class ElapsedRealtimeClock implements RemoteCoordinator.Clock {
    @Override public final long now() {
        // Monotonic, so wall-clock changes never skew measured intervals.
        return SystemClock.elapsedRealtime();
    }
}
