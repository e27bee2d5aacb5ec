/*
 * Owns the thread that parses packets from the connection's input and a single-thread executor
 * that runs listener dispatch, so a slow listener delays later dispatches but not socket reads.
 * init() must run after Connection has opened its input stream. It builds a new thread and
 * executor each time because a started thread cannot be restarted. done is the stop flag
 * ReaderThread polls: finish() sets it and shuts the executor down, and notifyListeners() sets it
 * and reports onClosed to every registered callback.
 */
package com.cyvetra.connection;

import com.cyvetra.socket.listener.ConnectionCallback;

import java.io.DataInputStream;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 数据包读取类,需要提供一个能够提供已发送的包数据的流
 */
public final class PacketReader {
    private Thread packetThread;
    ExecutorService executor;
    DataInputStream input;
    boolean done;
    Connection connection;

    /**
     * 通过指定一个链接，
     *
     * @param connection 一个已经连接好的链接
     */
    protected PacketReader(Connection connection) {
        this.connection = connection;
        init();
    }

    /**
     * 重启读写线程
     */
    protected final void init() {
        // Wraps connection.input as it is at this moment, so after a reconnect init() has to run
        // again to pick up the new stream.
        this.input = new DataInputStream(this.connection.input);
        this.done = false;
        /**
         * packet reader
         */
        this.packetThread = new ReaderThread(this);
        this.packetThread.setDaemon(true);
        this.packetThread.setName("Packet reader");

        //线程池处理
        executor = Executors.newSingleThreadExecutor(new ReaderThreadFactory(this));
    }

    /**
     * 开始数据包读取器读取数据
     */
    public final void start() {
        this.packetThread.start();
    }

    /**
     * 处理关闭线程
     */
    public final void shutdown() {
        if (!this.done) {
            Collection callbacks = connection.getListeners();
            for (Object object : callbacks) {
                ConnectionCallback callback = (ConnectionCallback) object;
                try {
                    callback.onConnected();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        this.finish();
    }

    /**
     * 关闭最后的线程
     */
    protected final void finish() {
        this.done = true;
        // shutdown() lets ReaderTasks already submitted finish, but accepts no new ones.
        executor.shutdown();
    }

    /**
     * 通知监听者
     */
    final void notifyListeners() {
        done = true;
        Collection callbacks = connection.getListeners();
        for (Object object : callbacks) {
            ConnectionCallback callback = (ConnectionCallback) object;
            // Each callback is wrapped separately, so one callback that throws does not keep the
            // others from hearing onClosed.
            try {
                callback.onClosed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
