/*
 * Animates a fader's shown value from where it is toward a new target over TRAVEL_NS, in a
 * straight line. A changed target in the middle of a move starts over from the value shown at that
 * moment. A new id or force jumps straight to the value.
 */
package com.ixderix.forestreverbremote;

final class FaderMotion {
    private static final long TRAVEL_NS = 120_000_000L;
    private String identity;
    private float start;
    private float target;
    private long started;

    public boolean isMoving(long now) {
        return start != target && now - started < TRAVEL_NS;
    }

    public void retarget(String id, float value, long now, boolean force) {
        value = Math.max(0.0F, Math.min(1.0F, value));
        if (force || !id.equals(identity)) {
            identity = id;
            start = value;
            target = value;
            started = now;
        } else if (value != target) {
            start = valueAt(now);
            target = value;
            started = now;
        }
    }

    public float valueAt(long now) {
        // At half of TRAVEL_NS into a move from 0.2 to 0.6, t is 0.5 and the result is 0.4.
        float t = Math.max(0.0F, Math.min(1.0F, (now - started) / (float)TRAVEL_NS));
        return t >= 1.0F ? target : start + (target - start) * t;
    }
}
