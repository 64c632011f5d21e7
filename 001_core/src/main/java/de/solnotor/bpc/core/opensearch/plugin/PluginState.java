/*
 * The four states the plugin manager can report about the plugin.
 */
package de.solnotor.bpc.core.opensearch.plugin;

public enum PluginState {
    UNKNOWN, ACCESSIBLE, NOT_ACCESSIBLE, ERRORS
}
