/*
 * Pairs a packet listener with an optional filter. process() calls the listener only when there is
 * no filter or the filter accepts the packet, and any exception from the listener reaches the
 * caller.
 */
package com.cyvetra.connection;

import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.net.Packet;

public final class ListenerEntry {

    private PacketListener listener;
    private PacketFilter filter;

    public ListenerEntry(PacketListener listener, PacketFilter filter) {
        this.listener = listener;
        this.filter = filter;
    }

    public final void process(Packet p) {
        if (this.filter == null || this.filter.accepts(p)) {
            this.listener.onPacket(p);
        }
    }
}
