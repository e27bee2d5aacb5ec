/*
 * Holds outgoing packets in a fair bounded queue of 500, and a WriterThread takes and writes them;
 * send() blocks while the queue is full. The queue's monitor also serves as the wake-up signal:
 * send() and shutdown() call notifyAll on it, and nextPacket() waits on it while the queue is
 * empty. done is the shared stop flag read by WriterThread, KeepAliveTask and send(). output is
 * the lock both writing threads hold for each packet. init() must run after Connection has opened
 * its output stream and before start().
 */
package com.cyvetra.connection;

import com.cyvetra.net.Packet;

import java.io.DataOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 循环读取发送队列的消息数据
 * 当发送队列中有消息数据需要发送的时候，执行发送操作
 */
public final class PacketWriter {
    /**
     * 消息
     */
    final BlockingQueue sendQueue = new ArrayBlockingQueue(500, true);
    /**
     * Set by stop(), by shutdown() and by write failures in WriterThread or KeepAliveTask; once it
     * is true, send() drops packets.
     */
    boolean done;
    /**
     * 当有包需要发送的时候，当前线程醒了去写出包数据。
     */
    Thread readerThread;
    /**
     * KeepAliveTask compares this with its own thread, so starting a new heartbeat makes the older
     * loop exit.
     */
    Thread keepAliveThread;
    DataOutputStream output;
    Connection connection;

    /**
     * 通过指定一个可用于发送数据包的链接，创建一个PacketWriter
     *
     * @param conn
     */
    protected PacketWriter(Connection conn) {
        this.connection = conn;
        this.init();
    }

    /**
     * 在启动前需要进行某些初始化
     */
    protected final void init() {
        // Wraps the connection's current output stream; on reuse this picks up the socket opened
        // by the latest connect().
        this.output = new DataOutputStream(connection.getOutputStream());
        this.done = false;
        this.readerThread = new WriterThread(this);
        this.readerThread.setName("Smack Packet Writer");
        this.readerThread.setDaemon(true);
    }

    /**
     * 启动是处理
     */
    public final void start() {
        this.readerThread.start();
    }


    /**
     * 启动心跳线程
     */
    final void startKeepAlive() {
        KeepAliveTask task = new KeepAliveTask(this);
        this.keepAliveThread = new Thread(task);
        task.setThread(keepAliveThread);
        this.keepAliveThread.setDaemon(true);
        this.keepAliveThread.setName("keep Alive");
        this.keepAliveThread.start();
    }

    /**
     * 关闭线程
     */
    public final void shutdown() {
        this.done = true;
        synchronized (this.sendQueue) {
            this.sendQueue.notifyAll();
        }
    }

    /**
     * 系统级的关闭
     */
    protected final void stop() {
        this.done = true;
    }

    /**
     * 获取下一个包，如果没有，本线程将会进入等待状态
     */
    final Packet nextPacket() {
        Packet packet = null;
        // Wait until we have a packet to send.
        while (!done && (packet = (Packet) sendQueue.poll()) == null) {
            try {
                synchronized (sendQueue) {
                    if (sendQueue.isEmpty()) sendQueue.wait();
                }
            } catch (InterruptedException ie) {
                // Do nothing
            }
        }
        return packet;
    }

    /**
     * 将包数据放入发送队列中
     */
    public final void send(Packet packet) {
        // After the writer is done, packets are dropped without any exception.
        if (done) return;
        // Holders hear about the packet before it is queued and filter listeners after, both on
        // the caller's thread. If put() is interrupted, the packet is not queued and the filter
        // listeners are not told.
        this.connection.notifyHolders(packet);
        try {
            this.sendQueue.put(packet);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        synchronized (this.sendQueue) {
            sendQueue.notifyAll();
        }
        this.connection.notifyFilterListeners(packet);
    }
}
