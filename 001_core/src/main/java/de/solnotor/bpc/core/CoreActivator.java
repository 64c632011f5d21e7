/*
 * Starts the core bundle by creating its services and registering each under its interface. It
 * keeps every registration and every service that implements BpcService. Stopping first
 * unregisters all registrations and then shuts down the kept BpcService instances, both in start
 * order. The OpenSearch host and port come from system properties, with localhost and 9200 as
 * defaults.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.ExtOpenSearchService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManagerImpl;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.service.BackupManagerImpl;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.core.service.ExtOpenSearchServiceImpl;
import de.solnotor.bpc.core.service.ModuleManagerImpl;
import de.solnotor.bpc.core.service.OpenSearchServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class CoreActivator implements BundleActivator {

    private static final Logger LOG = Logger.getLogger(CoreActivator.class.getName());

    /**
     * Registrations made in start, all undone in stop.
     */
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();
    /**
     * Only services that implement BpcService are kept here, because only they have
     * shutdownService.
     */
    private final List<BpcService> services = new ArrayList<>();

    @Override
    public void start(BundleContext bundleContext) {
        CoreBundleConfiguration configuration = new CoreBundleConfiguration();
        // The port is read through Integer.getInteger, so a non-numeric property value falls back
        // to 9200.
        register(bundleContext, OpenSearchService.class, new OpenSearchServiceImpl(bundleContext,
                System.getProperty("de.solnotor.bpc.core.opensearch.host", "localhost"),
                configuration.getSystemPropertyValueAsInt("de.solnotor.bpc.core.opensearch.port", 9200)));
        // CoreModule is the only module, so getModuleByClass finds it for its own class and throws
        // ModuleNotFoundException for any class it is not an instance of.
        register(bundleContext, ModuleManager.class, new ModuleManagerImpl(new CoreModule()));
        register(bundleContext, EventManager.class, new EventManagerImpl(bundleContext));
        register(bundleContext, ReplicationManager.class, new ReplicationManager());
        register(bundleContext, BackupManager.class, new BackupManagerImpl());
        register(bundleContext, ExtOpenSearchService.class, new ExtOpenSearchServiceImpl(bundleContext));
        register(bundleContext, OpenSearchBpcPluginManager.class, new OpenSearchBpcPluginManagerImpl(bundleContext, configuration));
    }

    private <T> void register(BundleContext bundleContext, Class<T> serviceClass, T service) {
        // Null properties register the service with only the framework's default properties.
        registrations.add(bundleContext.registerService(serviceClass, service, null));
        if (service instanceof BpcService bpcService) {
            services.add(bpcService);
        }
        LOG.info("Registered service " + serviceClass.getName());
    }

    @Override
    public void stop(BundleContext bundleContext) {
        // Unregistering before shutdown keeps new lookups from reaching a service that is being
        // shut down.
        registrations.forEach(ServiceRegistration::unregister);
        registrations.clear();
        services.forEach(BpcService::shutdownService);
        services.clear();
    }
}
