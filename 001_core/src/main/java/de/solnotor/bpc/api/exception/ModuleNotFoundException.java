/*
 * Thrown when no module matches; the message is "No module " followed by the name.
 */
package de.solnotor.bpc.api.exception;

public class ModuleNotFoundException extends Exception {

    public ModuleNotFoundException(String name) {
        super("No module " + name);
    }
}
