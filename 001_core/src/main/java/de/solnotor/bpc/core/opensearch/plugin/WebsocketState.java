/*
 * Connection state of the plugin websocket, set by the listener.
 */
package de.solnotor.bpc.core.opensearch.plugin;

public enum WebsocketState {
    DISCONNECTED, CONNECTED
}
