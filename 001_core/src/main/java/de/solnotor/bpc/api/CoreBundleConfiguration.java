/*
 * Reads integer system properties and supplies the server UUID. When the property is unset, the
 * UUID falls back to a random one created once per class load and stable for the run.
 */
package de.solnotor.bpc.api;

import java.util.UUID;

public class CoreBundleConfiguration {

    private static final String RUN_SERVER_UUID = UUID.randomUUID().toString();

    public int getSystemPropertyValueAsInt(String name, int defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }

    public String getServerUUID() {
        return System.getProperty("de.solnotor.bpc.core.serverUUID", RUN_SERVER_UUID);
    }
}
