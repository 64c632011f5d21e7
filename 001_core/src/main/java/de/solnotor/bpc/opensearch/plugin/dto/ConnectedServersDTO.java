/*
 * Reads the "servers" list from a raw map once, at construction. A missing or non-list value
 * becomes an empty list, never null.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.List;
import java.util.Map;

public class ConnectedServersDTO {

    private final List<?> servers;

    public ConnectedServersDTO(Map<String, Object> connectedServers) {
        this.servers = connectedServers.get("servers") instanceof List<?> list ? list : List.of();
    }

    public List<?> getServers() {
        return servers;
    }

    @Override
    public String toString() {
        return "ConnectedServersDTO" + servers;
    }
}
