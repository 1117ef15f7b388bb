package com.garroTo.roblox.events;

/**
 * Port of Roblox's RBXScriptConnection.
 * Represents an active connection between an event signal and a listener.
 * Calling disconnect() removes the listener from the signal.
 */
public final class RBXScriptConnection {

    private final RBXScriptSignal signal;
    private final Object listener;
    /**
     * Starts true because connect has already added the listener by the time this object exists.
     */
    private boolean connected = true;

    public RBXScriptConnection(RBXScriptSignal signal, Object listener) {
        this.signal   = signal;
        this.listener = listener;
    }

    /**
     * Disconnects this connection from the signal.
     * After calling disconnect(), the listener will no longer be called for new events.
     */
    public void disconnect() {
        // A second call does nothing. If the same listener was connected twice, each disconnect
        // removes only one entry.
        if (connected) {
            connected = false;
            signal.removeListener(listener);
        }
    }

    /** Returns true if this connection is still active. */
    public boolean isConnected() { return connected; }
}
