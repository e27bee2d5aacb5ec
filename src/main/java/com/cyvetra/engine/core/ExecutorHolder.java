/*
 * Holds two process-wide scheduled thread pools, twelve threads for CPU work and five for IO;
 * shutdownAll stops both with shutdownNow, which interrupts running tasks.
 */
package com.cyvetra.engine.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorHolder
{   
    public static void shutdownAll()
    {
        cpuPool.shutdownNow();
        ioPool.shutdownNow();
    }
    public static ExecutorService cpuPool = 
            Executors.newScheduledThreadPool(12);
    public static ExecutorService ioPool = 
            Executors.newScheduledThreadPool(5);
}
