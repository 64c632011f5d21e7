/*
 * Thread factory that numbers threads per factory instance, naming them prefix-1, prefix-2 and so
 * on.
 */
package de.solnotor.bpc.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadFactoryWithNamePrefix implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger counter = new AtomicInteger();

    public ThreadFactoryWithNamePrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + "-" + counter.incrementAndGet());
        // Daemon threads do not keep the JVM running once all other threads have ended.
        thread.setDaemon(true);
        return thread;
    }
}
