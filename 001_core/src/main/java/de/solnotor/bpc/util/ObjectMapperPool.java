/*
 * Process-wide pool of reusable ObjectMappers. take hands out an idle mapper or builds a new one,
 * and restore puts it back for later reuse; the queue has no size limit.
 */
package de.solnotor.bpc.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class ObjectMapperPool {

    private static final ObjectMapperPool INSTANCE = new ObjectMapperPool();

    private final ConcurrentLinkedQueue<ObjectMapper> idle = new ConcurrentLinkedQueue<>();

    public static ObjectMapperPool getInstance() {
        return INSTANCE;
    }

    public ObjectMapper take() {
        ObjectMapper objectMapper = idle.poll();
        // The shown callers pair take with restore in a finally block, so a mapper returns to the
        // pool even when its work throws.
        return objectMapper != null ? objectMapper : new ObjectMapper();
    }

    public void restore(ObjectMapper objectMapper) {
        idle.offer(objectMapper);
    }
}
