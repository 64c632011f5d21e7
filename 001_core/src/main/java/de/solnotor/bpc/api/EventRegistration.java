/*
 * Keeps every registration it makes, guarded by the instance monitor, so unregisterAllEventHandler
 * can remove them together.
 */
package de.solnotor.bpc.api;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/** Registers event handlers as OSGi services; without a bundle context it registers nothing. */
public class EventRegistration {

    /**
     * Module topics append the module name, e.g. module backup gives de/solnotor/module/backup.
     */
    public static final String MODULE_TOPIC_PREFIX = "de/solnotor/module/";
    public static final String OPENSEARCH_PLUGIN_TOPIC = "de/solnotor/os-bpc-plugin";
    public static final String SERVER_MODE_TOPIC = "de/solnotor/server-mode";

    private final BundleContext bundleContext;
    private final List<ServiceRegistration<EventHandler>> registrations = new ArrayList<>();

    public EventRegistration(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public void forModuleUpdatedEvents(String module, String settingName, EventHandler handler) {
        // The LDAP filter lets through only events that carry a property named settingName, e.g.
        // settingName retention gives (retention=*).
        register(MODULE_TOPIC_PREFIX + module, "(" + settingName + "=*)", handler);
    }

    public void forOpenSearchPluginEvents(EventHandler handler) {
        register(OPENSEARCH_PLUGIN_TOPIC, null, handler);
    }

    public void forServerModeChangedEvents(EventHandler handler) {
        register(SERVER_MODE_TOPIC, null, handler);
    }

    private synchronized void register(String topic, String filter, EventHandler handler) {
        // Without a context the call does nothing, so a handler passed here is never registered
        // and never unregistered.
        if (bundleContext == null) {
            return;
        }
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put(EventConstants.EVENT_TOPIC, topic);
        // A null filter adds no filter entry, so the handler receives every event on the topic.
        if (filter != null) {
            properties.put(EventConstants.EVENT_FILTER, filter);
        }
        registrations.add(bundleContext.registerService(EventHandler.class, handler, properties));
    }

    public synchronized void unregisterAllEventHandler() {
        // The list is cleared after unregistering, so a second call does nothing instead of
        // unregistering twice, which throws IllegalStateException.
        registrations.forEach(ServiceRegistration::unregister);
        registrations.clear();
    }
}
