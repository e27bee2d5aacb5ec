/*
 * Runs on the writer's keep-alive thread after an initial five-second wait, then writes one
 * encoded HeartBeatPacket to the writer's output every five seconds. It stops when the writer is
 * done or when startKeepAlive has replaced keepAliveThread with a newer thread. Each write holds
 * the writer.output lock that WriterThread also uses, so heartbeat bytes never interleave with a
 * packet's bytes. A failed write sets writer.done, which stops WriterThread too.
 */
package com.cyvetra.connection;

import com.cyvetra.net.HeartBeatPacket;
import com.cyvetra.util.AppLog;

/**
 * description 保持心跳线程
 */
final class KeepAliveTask implements Runnable {

    private Thread thread;
    final PacketWriter writer;
    private int interval;

    public KeepAliveTask(PacketWriter writer) {

        this.writer = writer;
        this.interval = 5000;
    }

    protected final void setThread(Thread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        AppLog.info(this, "开始发送心跳包");
        HeartBeatPacket p = new HeartBeatPacket();
        try {
            Thread.sleep(interval); // 先等握手包(ConnectPacket)发出, 心跳不能抢在握手前面
        } catch (InterruptedException e) {
            AppLog.logException(e);
        }
        while (!writer.done && writer.keepAliveThread == thread) {
            synchronized (writer.output) {
                try {
                    writer.output.write(p.encode());
                    writer.output.flush();
                } catch (Exception e) {
                    writer.done = true;
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                AppLog.logException(e);
            }
        }
        AppLog.info(this, "结束发送心跳包");
    }
}
