/*
 * Posts events asynchronously through the tracked EventAdmin, each event carrying a single
 * property.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.Collections;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class EventManagerImpl implements EventManager, BpcService {

    private final BundleContext bundleContext;
    private final BpcServicesTracker<EventAdmin> eventAdminTracker;

    public EventManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.eventAdminTracker = new BpcServicesTracker<>(bundleContext, EventAdmin.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        // Closes every tracker made with this bundle context, not only this instance's EventAdmin
        // tracker, so trackers held elsewhere stop too.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void fireEvent(String topic, String key, Object value) throws ServiceNotFoundException {
        // Fails with ServiceNotFoundException when no EventAdmin is tracked; postEvent returns
        // before any handler runs.
        eventAdminTracker.getService().postEvent(new Event(topic, Collections.singletonMap(key, value)));
    }
}
