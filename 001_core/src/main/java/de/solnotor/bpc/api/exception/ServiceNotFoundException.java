/*
 * Thrown when no OSGi service is registered; the message names the service.
 */
package de.solnotor.bpc.api.exception;

public class ServiceNotFoundException extends Exception {

    public ServiceNotFoundException(String name) {
        super("No service registered for " + name);
    }
}
