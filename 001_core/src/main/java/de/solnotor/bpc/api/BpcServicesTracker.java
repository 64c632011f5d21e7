/*
 * Wraps an OSGi ServiceTracker that is opened at construction and turns a missing service into
 * ServiceNotFoundException. The static registry lets a single stopAll call close every tracker
 * made with a given bundle context.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * An opened service tracker for one service class. Every tracker is remembered under its bundle
 * context, so stopAll closes all trackers of that context.
 */
public class BpcServicesTracker<T> {

    /**
     * Shared by all trackers and guarded by its own monitor. Entries leave only through stopAll,
     * so a tracker closed by close() stays listed until then.
     */
    private static final Map<BundleContext, List<BpcServicesTracker<?>>> TRACKERS = new HashMap<>();

    private final Class<T> serviceClass;
    private final ServiceTracker<T, T> tracker;

    public BpcServicesTracker(BundleContext bundleContext, Class<T> serviceClass) {
        this.serviceClass = serviceClass;
        this.tracker = new ServiceTracker<>(bundleContext, serviceClass, null);
        this.tracker.open();
        synchronized (TRACKERS) {
            TRACKERS.computeIfAbsent(bundleContext, k -> new ArrayList<>()).add(this);
        }
    }

    public T getService() throws ServiceNotFoundException {
        // Queries the tracker on every call, so the result follows services that appear or
        // disappear after construction.
        T service = tracker.getService();
        if (service == null) {
            throw new ServiceNotFoundException(serviceClass.getName());
        }
        return service;
    }

    public void close() {
        tracker.close();
    }

    public static void stopAll(BpcService bpcService) {
        List<BpcServicesTracker<?>> trackers;
        synchronized (TRACKERS) {
            trackers = TRACKERS.remove(bpcService.getBundleContext());
        }
        if (trackers != null) {
            trackers.forEach(BpcServicesTracker::close);
        }
    }
}
