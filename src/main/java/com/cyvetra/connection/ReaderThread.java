/*
 * Runs the reader loop: while done is false, it parses a packet from the input, adds it to every
 * registered PacketQueue, then submits a ReaderTask so listeners run off this thread. A null from
 * parse is logged and reading continues. A PacketException or IOException ends the loop, sets done
 * and reports onClosed to the connection's callbacks.
 */
package com.cyvetra.connection;

import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;

import java.io.IOException;
import java.util.Collection;

/**
 * 包读取线程，读取包数据，并分发给包队列和包监听器
 */
final class ReaderThread extends Thread {
    final PacketReader reader;

    ReaderThread(PacketReader reader) {
        this.reader = reader;
    }


    @Override
    public final void run() {
        try {
            AppLog.info(reader, "客户端读流已经连接上服务器并开始接收包");
            while (!reader.done) {
                Packet packet = Packet.parse(reader.input);
                if (packet != null) {
                    if (packet != null) {
                        Collection queues = reader.connection.getQueue();
                        // The queues are filled on this thread before dispatch is submitted, so
                        // each queue receives packets in the order they were read.
                        for (Object object : queues) {
                            PacketQueue queue = (PacketQueue) object;
                            queue.add(packet);
                        }
                        reader.executor.submit(new ReaderTask(reader, packet));
                    }
                } else {
                    /**
                     * 数据解析异常，
                     */
                    AppLog.error(reader, "收数据解析有问题");
                }
            }
        } catch (PacketException e) {
            AppLog.info(reader, "与服务器读取流发生错误");
            e.printStackTrace();
            reader.done = true;
            reader.notifyListeners();
        } catch (IOException e) {
            AppLog.info(reader, "与服务器连接发生错误");
            e.printStackTrace();
            reader.done = true;
            reader.notifyListeners();
        }
    }
}
