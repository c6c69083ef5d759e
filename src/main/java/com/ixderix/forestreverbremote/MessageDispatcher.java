package com.ixderix.forestreverbremote;

/**
 * Forwards the wire form of a decoded {@link PluginState} to a
 * {@link RemoteConnection.Listener}.
 */
public abstract class MessageDispatcher {

    public static void dispatchMessage(RemoteConnection.Listener listener,
                                       RemoteConnection sender,
                                       PluginState state) {
        // Only the wire form of the state is passed on. A null listener or state throws
        // NullPointerException.
        listener.onMessage(sender, state.wire);
    }
}
