/*
 * OSGi bundle activator that builds the storage service on start and registers it under the
 * StorageService interface. On stop it unregisters the service and then shuts it down. A JVM
 * system property, if set, supplies a default backup setting for the service's indices.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.service.StorageService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class StorageActivator implements BundleActivator {

  private static final Logger LOGGER = LogManager.getLogger(StorageActivator.class);

  private StorageServiceImpl storageService;
  private ServiceRegistration<StorageService> registration;

  @Override
  public void start(BundleContext bundleContext) {
    String backupSettingValue = System.getProperty("de.solnotor.bpc.core.defaultStorageServiceIndicesBackup");
    // Without the property the service gets null, meaning no default backup setting.
    storageService = new StorageServiceImpl(bundleContext, backupSettingValue == null ? null
        : new Setting(StorageServiceImpl.DEFAULT_STORAGE_SERVICE_INDICES_BACKUP_SETTING_NAME, backupSettingValue));
    registration = bundleContext.registerService(StorageService.class, storageService, null);
    LOGGER.info("Registered service {}", StorageService.class.getName());
  }

  @Override
  public void stop(BundleContext bundleContext) {
    // Unregistering first keeps new callers away before shutdown; stop relies on start having set
    // both fields.
    registration.unregister();
    storageService.shutdownService();
  }
}
