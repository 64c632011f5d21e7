/*
 * Reads two flags from system properties: maintenance mode is off unless set to true, and the
 * master-server flag is on when unset.
 */
package de.solnotor.bpc.core;

public class CoreModule {

    public boolean isMaintenanceModeEnabled() {
        return Boolean.getBoolean("de.solnotor.bpc.core.maintenanceMode");
    }

    public boolean isMasterServer() {
        return Boolean.parseBoolean(System.getProperty("de.solnotor.bpc.core.masterServer", "true"));
    }
}
