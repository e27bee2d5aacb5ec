/*
 * Makes the threads that run packet listener work; each is named "Packet listener processor" and
 * marked daemon, so none keeps the JVM alive.
 */
package com.cyvetra.connection;

import java.util.concurrent.ThreadFactory;

/**
 * 包监听器分发线程的工厂: 守护线程, 不阻止程序退出
 */
final class ReaderThreadFactory implements ThreadFactory {
    final PacketReader reader;

    ReaderThreadFactory(PacketReader reader) {
        this.reader = reader;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "Packet listener processor");
        thread.setDaemon(true);
        return thread;
    }
}
