/*
 * Submitted to the reader's single-thread executor once per received packet, it hands that packet
 * to every ListenerEntry in connection.packetListeners.
 */
package com.cyvetra.connection;

import com.cyvetra.net.Packet;

import java.util.Collection;
import java.util.Iterator;

/**
 * description 分发包数据给指定的包数据监听器
 */
final class ReaderTask implements Runnable {
    final PacketReader reader;
    private Packet packet;

    public ReaderTask(PacketReader reader, Packet packet) {
        this.reader = reader;
        this.packet = packet;
    }

    @Override
    public final void run() {
        // Loop through all collectors and notify the appropriate ones.

        Collection entryList = reader.connection.packetListeners.values();
        for (Iterator<ListenerEntry> it = entryList.iterator(); it.hasNext(); ) {
            ListenerEntry entry = it.next();
            try {
                // A RuntimeException from one listener is printed and the loop goes on, so the
                // remaining listeners still get the packet.
                entry.process(this.packet);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        }
    }
}
