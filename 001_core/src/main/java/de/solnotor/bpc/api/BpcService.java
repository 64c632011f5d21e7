/*
 * A service that exposes its bundle context and can be shut down.
 */
package de.solnotor.bpc.api;

import org.osgi.framework.BundleContext;

public interface BpcService {

    BundleContext getBundleContext();

    void shutdownService();
}
