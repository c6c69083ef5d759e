package com.ixderix.forestreverbremote;

import org.json.JSONObject;

/**
 * Runnable that hands a received JSON payload to one of the
 * {@link RemoteConnection} dispatch methods, chosen by {@code mode}.
 */
public final class ConnectionActionRunnable implements Runnable {
    public final int mode; // 0 = message from loop, otherwise message
    public final RemoteConnection connection;
    public final JSONObject payload;

    public ConnectionActionRunnable(RemoteConnection connection, JSONObject payload, int mode) {
        this.mode = mode;
        this.connection = connection;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Any mode other than 0, including negative values, goes to notifyMessage. The mode is
        // fixed at construction, so each instance always dispatches the same way.
        switch (mode) {
            case 0: RemoteConnection.notifyMessageFromLoop(connection, payload); break;
            default: RemoteConnection.notifyMessage(connection, payload); break;
        }
    }
}
