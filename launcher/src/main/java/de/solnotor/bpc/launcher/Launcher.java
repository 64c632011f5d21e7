/*
 * Boots the program in one JVM: an embedded Felix framework with a new temporary storage
 * directory, then the EventAdmin bundle installed from the class path. The core and storage
 * activators are started directly against the system bundle's context, not installed as bundles. A
 * shutdown hook stops them and then the framework. Tests call start(), while main blocks until the
 * framework stops.
 */
package de.solnotor.bpc.launcher;

import de.solnotor.bpc.core.CoreActivator;
import de.solnotor.bpc.core.storage.StorageActivator;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.EventAdmin;

/** Starts an embedded Felix framework with EventAdmin, then the core and storage activators. */
public final class Launcher {

    private static final Logger LOG = Logger.getLogger(Launcher.class.getName());

    private Launcher() {
    }

    public static Framework start() throws Exception {
        Framework framework = new Felix(Map.of(
                Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.event;version=1.4.0",
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("bpc-felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        BundleContext bundleContext = framework.getBundleContext();
        // The EventAdmin bundle is the jar on the class path that holds the event classes.
        bundleContext.installBundle(EventAdmin.class.getProtectionDomain().getCodeSource().getLocation().toString()).start();

        // Core starts before storage. The shutdown hook reuses this list, so they are stopped in
        // the same order, not in reverse.
        List<BundleActivator> activators = List.of(new CoreActivator(), new StorageActivator());
        for (BundleActivator activator : activators) {
            activator.start(bundleContext);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                for (BundleActivator activator : activators) {
                    activator.stop(bundleContext);
                }
                framework.stop();
                // Waits at most 10000 ms, so a framework that hangs cannot hold up JVM exit.
                framework.waitForStop(10000);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Failed to stop the program", ex);
            }
        }));
        return framework;
    }

    public static void main(String[] args) throws Exception {
        // In OSGi, a timeout of 0 makes waitForStop wait without a limit.
        start().waitForStop(0);
    }
}
