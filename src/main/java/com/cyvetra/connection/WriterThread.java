/*
 * Takes packets from nextPacket() and writes each encoded packet while holding the output lock,
 * flushing after each one. The loop ends when done is set or when init() has replaced readerThread
 * with a newer thread. On leaving, it writes everything still queued with a single flush and then
 * clears the queue.
 */
package com.cyvetra.connection;

import com.cyvetra.net.Packet;

import java.io.IOException;

/**
 * description 写线程
 */
final class WriterThread extends Thread {

    final PacketWriter writer;

    WriterThread(PacketWriter writer) {
        this.writer = writer;
    }

    @Override
    public final void run() {
        try {
            while (!writer.done && writer.readerThread == this) {
                Packet packet = writer.nextPacket();
                if (packet != null) {
                    synchronized (writer.output) {
                        writer.output.write(packet.encode());
                        writer.output.flush();
                    }
                }
            }
            try {
                synchronized (writer.output) {
                    // Errors while draining are only printed. The clear() below then discards
                    // whatever was not written.
                    while (!writer.sendQueue.isEmpty()) {
                        Packet packet = (Packet) writer.sendQueue.remove();
                        writer.output.write(packet.encode());
                    }
                    writer.output.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            writer.sendQueue.clear();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Only the first failure reports onClosed, through the connection's reader; if done
            // was already set, nothing is reported.
            if (!writer.done) {
                writer.done = true;
                writer.connection.reader.notifyListeners();
            }
        }
    }
}
