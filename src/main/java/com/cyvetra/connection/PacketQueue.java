/*
 * Buffers received packets that pass an optional filter.
 */
package com.cyvetra.connection;

import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.net.Packet;

import java.util.concurrent.LinkedBlockingQueue;

public final class PacketQueue {

    private LinkedBlockingQueue queue;
    private PacketFilter filter;

    /**
     * 将消息添加到消息缓冲队列
     *
     * @param p 处理好的包数据
     */
    protected final synchronized void add(Packet p) {
        if (p == null) return;
        if (filter != null && !filter.accepts(p)) return;
        //首先尝试添加到队尾,如果不成功，将队首的取出来，然后继续添加
        while (!queue.offer(p)) {
            queue.poll();
        }
    }
}
