/*
 * Wraps a ConnectionListener and an optional PacketFilter as the value type of Connection.holders;
 * dispatch() returns early when the filter rejects the packet.
 */
package com.cyvetra.connection;

import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.net.Packet;

public final class ListenerHolder {

    private ConnectionListener listener;
    private PacketFilter filter;

    public final void dispatch(Packet packet) {
        if (this.filter != null && !this.filter.accepts(packet)) {
            return;
        }
        ConnectionListener cl = this.listener;
    }

    /**
     * Equality is decided by the wrapped listener alone, so a holder matches another holder with
     * an equal listener, or the bare listener object itself.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj != null) {
            if (obj instanceof ListenerHolder) {
                ListenerHolder listenerHolder = (ListenerHolder) obj;
                return listenerHolder.listener.equals(this.listener);
            } else {
                if (obj instanceof ConnectionListener) {
                    return obj.equals(this.listener);
                }
            }
        }
        return false;
    }
}
