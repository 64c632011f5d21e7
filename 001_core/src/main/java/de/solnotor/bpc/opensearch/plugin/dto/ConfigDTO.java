/*
 * Wraps a raw configuration map and reads typed values from it on each call. Every getter returns
 * null when a key is missing or holds the wrong type, so callers must null-check each level.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.Map;

public class ConfigDTO {

    private final Map<String, Object> config;

    public ConfigDTO(Map<String, Object> config) {
        this.config = config;
    }

    public Websocket getWebsocket() {
        return config.get("websocket") instanceof Map<?, ?> websocket ? new Websocket(websocket) : null;
    }

    public static class Websocket {

        private final Map<?, ?> websocket;

        Websocket(Map<?, ?> websocket) {
            this.websocket = websocket;
        }

        public Integer getPort() {
            // Any Number is accepted and cut to an int by intValue, e.g. 8080.0 gives 8080.
            return websocket.get("port") instanceof Number port ? port.intValue() : null;
        }
    }

    @Override
    public String toString() {
        return "ConfigDTO" + config;
    }
}
