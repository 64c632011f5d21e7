/*
 * Tracks the plugin's state, the websocket state and errors, and queries the plugin for its
 * config, filters and connected servers. Most calls come in pairs: one takes an OpenSearchService,
 * while the other takes none and may throw ServiceNotFoundException instead.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.opensearch.plugin.dto.ConfigDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;

import java.util.List;

public interface OpenSearchBpcPluginManager {

    /**
     * Used by OpenSearchBpcPluginListener before each connection attempt; either exception ends
     * that attempt as a recorded error.
     */
    String getOpenSearchBpcPluginWebsocketUrl() throws ServiceNotFoundException, SettingException;

    PluginState getPluginState();

    WebsocketState getWebsocketState();

    /**
     * The listener sets CONNECTED after a handshake and DISCONNECTED on a failure, close or error.
     */
    void setWebsocketState(WebsocketState websocketState);

    List<OpenSearchBpcPluginError> getErrors();

    /**
     * The throwable may be null, as it is for a closed websocket.
     */
    void addError(String message, Throwable t);

    ConfigDTO getOpenSearchBpcPluginConfig() throws ServiceNotFoundException;

    ConfigDTO getOpenSearchBpcPluginConfig(OpenSearchService oss);

    FiltersDTO getRegisteredFilters() throws ServiceNotFoundException;

    FiltersDTO getRegisteredFilters(OpenSearchService oss);

    int registerFilter(FilterDTO filter) throws ServiceNotFoundException;

    int registerFilter(OpenSearchService oss, FilterDTO filter);

    int unregisterFilter(FilterDTO filter) throws ServiceNotFoundException;

    int unregisterFilter(OpenSearchService oss, FilterDTO filter);

    int unregisterAllFilters() throws ServiceNotFoundException;

    int unregisterAllFilters(OpenSearchService oss);

    void registerFilters(FiltersDTO filtersToRegister) throws ServiceNotFoundException;

    void registerFilters(OpenSearchService oss, FiltersDTO filtersToRegister);

    ConnectedServersDTO getConnectedServers() throws ServiceNotFoundException;

    ConnectedServersDTO getConnectedServers(OpenSearchService oss);
}
