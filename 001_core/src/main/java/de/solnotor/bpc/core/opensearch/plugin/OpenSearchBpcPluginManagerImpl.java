/*
 * Manages this server's connection to a REST plugin running inside OpenSearch, which is reached
 * through the low-level client of the tracked OpenSearchService. It reads the plugin config from
 * /_bpc/config, lists, adds and removes filters under /_bpc/filters, and lists servers from
 * /_bpc/servers. Every plugin request updates the shared pluginState and, on failure, the bounded
 * lastErrors list instead of throwing. The no-argument overloads look up the service through a
 * tracker and delegate to the overloads that take an explicit OpenSearchService. A single-thread
 * scheduled executor runs the listener repeatedly from construction until shutdownService stops
 * it.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.opensearch.plugin.dto.ConfigDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.client.Request;
import org.opensearch.client.Response;
import org.osgi.framework.BundleContext;

/**
 * Implements BpcService as well so that shutdownService can stop the executor, the listener and
 * both trackers when the service is shut down.
 */
public class OpenSearchBpcPluginManagerImpl implements OpenSearchBpcPluginManager, BpcService {

    private static final Logger LOG = Logger.getLogger(OpenSearchBpcPluginManagerImpl.class.getName());

    /**
     * Upper bound on lastErrors: once an eleventh entry is appended, the oldest entry is dropped.
     */
    public static final int MAX_ERRORS = 10;

    private final BundleContext bundleContext;
    private final CoreBundleConfiguration coreBundleConfiguration;

    /**
     * Looked up lazily on each call; getService may throw ServiceNotFoundException when no
     * matching service is registered.
     */
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;

    /**
     * Not final because shutdownService sets it to null, which makes a second shutdown skip
     * shutdownNow.
     */
    private ScheduledExecutorService openSearchBpcPluginExecutorService;

    private final OpenSearchBpcPluginListener openSearchBpcPluginListener;

    /**
     * Ordered oldest first, newest last; read and written only inside methods synchronized on this
     * instance.
     */
    private final List<OpenSearchBpcPluginError> lastErrors = new ArrayList<>();
    /**
     * Stays UNKNOWN until the first plugin request finishes. After that, success sets ACCESSIBLE,
     * an IOException sets NOT_ACCESSIBLE, and any other Throwable sets ERRORS.
     */
    private PluginState pluginState = PluginState.UNKNOWN;
    /**
     * Within this class, only setWebsocketState writes this field, and it fires an event only when
     * the value actually changes.
     */
    private WebsocketState websocketState = WebsocketState.DISCONNECTED;

    public OpenSearchBpcPluginManagerImpl(
            BundleContext bundleContext,
            CoreBundleConfiguration coreBundleConfiguration
    ) {
        this.bundleContext = bundleContext;
        this.coreBundleConfiguration = coreBundleConfiguration;

        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);

        // The listener gets a reference to this manager before the constructor has finished.
        this.openSearchBpcPluginListener = new OpenSearchBpcPluginListener(bundleContext, this);

        // A single thread means scheduled runs of the listener never overlap each other.
        this.openSearchBpcPluginExecutorService =
                Executors.newSingleThreadScheduledExecutor(
                        new ThreadFactoryWithNamePrefix("bpc-core-os-plugin-listener")
                );
        // First run after 5 seconds, then retryInterval seconds (default 5) after each run ends.
        // For example, runs that take 3 s with the default interval start at 5 s, 13 s, 21 s, and
        // so on.
        this.openSearchBpcPluginExecutorService.scheduleWithFixedDelay(
                this.openSearchBpcPluginListener,
                5L,
                coreBundleConfiguration.getSystemPropertyValueAsInt(
                        "de.solnotor.bpc.core.os-bpc-plugin.retryInterval",
                        5
                ),
                TimeUnit.SECONDS
        );

    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.info("shutdownService");

        if( this.openSearchBpcPluginExecutorService != null ) {
            // shutdownNow interrupts a listener run that is in progress and cancels any later
            // runs.
            this.openSearchBpcPluginExecutorService.shutdownNow();
            this.openSearchBpcPluginExecutorService = null;
        }

        if( this.openSearchBpcPluginListener != null ) {
            // The executor is stopped first, so no new scheduled run of the listener starts after
            // this point.
            this.openSearchBpcPluginListener.destroy();
        }

        BpcServicesTracker.stopAll(this);
    }

    @Override
    public String getOpenSearchBpcPluginWebsocketUrl() throws ServiceNotFoundException, SettingException {

        // A ServiceNotFoundException from the tracker propagates to the caller.
        OpenSearchService oss = this.openSearchServiceTracker.getService();

        // The config fetch never throws; on failure it returns null and records the cause in
        // getErrors, and here that null becomes a SettingException.
        ConfigDTO config = this.getOpenSearchBpcPluginConfig(oss);
        if( config == null ) {
            throw new SettingException(
                    CoreErrorCode.UNEXPECTED,
                    "Failed to fetch the config from the 'os-bpc-plugin'."
            );
        }
        ConfigDTO.Websocket websocket = config.getWebsocket();
        if( websocket == null ) {
            throw new SettingException(
                    CoreErrorCode.UNEXPECTED,
                    "Did not find the websocket property in the 'os-bpc-plugin' config: " + config
            );
        }
        Integer websocketPort = websocket.getPort();
        if( websocketPort == null ) {
            throw new SettingException(
                    CoreErrorCode.UNEXPECTED,
                    "Did not find the websocket port in the 'os-bpc-plugin' config: " + config
            );
        }

        return "ws://" + oss.getHost() + ":" + websocketPort + "/ws/_bpc";
    }

    @Override
    public PluginState getPluginState() {
        return pluginState;
    }

    private void setPluginState(PluginState pluginState) {
        this.pluginState = pluginState;
    }

    @Override
    public WebsocketState getWebsocketState() {
        return websocketState;
    }

    @Override
    public void setWebsocketState(WebsocketState websocketState) {
        // Skipping unchanged values keeps repeated reports of the same state from firing duplicate
        // events.
        if( this.websocketState != websocketState ) {
            this.websocketState = websocketState;

            try {
                // If no EventManager is available, the new state is still kept; only the event is
                // lost, and that loss is logged.
                this.eventManagerTracker.getService().fireEvent(
                        "de/solnotor/os-bpc-plugin",
                        "WebsocketState",
                        websocketState
                );
            } catch (ServiceNotFoundException ex) {
                LOG.log(Level.SEVERE, "Failed to fire the websocket state change: " + websocketState, ex);
            }
        }
    }

    @Override
    public synchronized List<OpenSearchBpcPluginError> getErrors() {
        // Returns a copy, so callers can iterate it without holding the lock while addError keeps
        // changing the list.
        return new ArrayList<>(this.lastErrors);
    }

    @Override
    public synchronized void addError(String message, Throwable t) {
        // Only the message is logged here; the Throwable is kept only in the stored error.
        LOG.log(Level.SEVERE, message);
        OpenSearchBpcPluginError previousError = null;
        if( !this.lastErrors.isEmpty() ) {
            previousError = this.lastErrors.get(this.lastErrors.size()-1);
        }
        OpenSearchBpcPluginError currentError = new OpenSearchBpcPluginError(message, t);
        // A repeat of the last error replaces it instead of adding a second entry. For example,
        // [A, B] plus an error equal to B becomes [A, B'], so a failure that repeats on every
        // listener run takes up one slot.
        if( previousError != null && previousError.equals(currentError) ) {
            this.lastErrors.remove(this.lastErrors.size()-1);
        }
        this.lastErrors.add(currentError);
        // Ten distinct entries plus a new distinct one make 11, so index 0 is removed and the list
        // stays at 10.
        if( this.lastErrors.size() > MAX_ERRORS ) {
            this.lastErrors.remove(0);
        }
    }

    @Override
    public synchronized ConfigDTO getOpenSearchBpcPluginConfig() throws ServiceNotFoundException {
        LOG.info("getOpenSearchBpcPluginConfig");
        // Every request method is synchronized on this instance, so plugin requests from this
        // manager run one at a time; the nested call re-enters the same lock.
        return this.getOpenSearchBpcPluginConfig(this.openSearchServiceTracker.getService());
    }

    @Override
    public synchronized ConfigDTO getOpenSearchBpcPluginConfig(OpenSearchService oss) {

        LOG.info("getOpenSearchBpcPluginConfig oss=...");

        ConfigDTO result = null;
        Request req = new Request("GET", "/_bpc/config");
        InputStream inputStream = null;
        // Borrowed from a shared pool and handed back in the finally block, whether or not the
        // request succeeds.
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();

        try {
            Response resp = oss.getClient().getLowLevelClient().performRequest(req);
            inputStream = resp.getEntity().getContent();

            // The response body is parsed as a JSON object into a raw map, which ConfigDTO then
            // reads.
            Map<String, Object> jsonResponseMap = objectMapper.readValue(inputStream, Map.class);

            result = new ConfigDTO(jsonResponseMap);
            this.setPluginState(PluginState.ACCESSIBLE);
        } catch (IOException ex) {
            this.addError(
                    "Please be sure that the 'os-bpc-plugin' is installed and that the following endpoint is accessible: " + req,
                    null
            );
            this.setPluginState(PluginState.NOT_ACCESSIBLE);
        } catch (Throwable t) {
            this.addError("Failed to get the 'os-bpc-plugin' configuration using the endpoint: " + req, t);
            this.setPluginState(PluginState.ERRORS);
        } finally {
            if( objectMapper != null ) {
                ObjectMapperPool.getInstance().restore(objectMapper);
            }
            // Stays null when the request itself failed, so there is nothing to close.
            if( inputStream != null ) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }

        // Null on any failure; callers must check for it and look in getErrors for the reason.
        return result;
    }

    @Override
    public synchronized FiltersDTO getRegisteredFilters() throws ServiceNotFoundException {
        LOG.info("getRegisteredFilters");
        return this.getRegisteredFilters(this.openSearchServiceTracker.getService());
    }

    @Override
    public synchronized FiltersDTO getRegisteredFilters(OpenSearchService oss) {
        LOG.info("getRegisteredFilters oss=...");

        FiltersDTO result = null;
        Request req = new Request("GET", "/_bpc/filters");
        // Every filter request carries this server's UUID as a query parameter.
        req.addParameter("serverUUID", this.coreBundleConfiguration.getServerUUID());
        InputStream inputStream = null;
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();

        try {
            Response resp = oss.getClient().getLowLevelClient().performRequest(req);
            inputStream = resp.getEntity().getContent();

            Map<String, Object> jsonResponseMap = objectMapper.readValue(inputStream, Map.class);

            result = new FiltersDTO(jsonResponseMap);
            this.setPluginState(PluginState.ACCESSIBLE);
        } catch (IOException ex) {
            this.addError(
                    "Please be sure that the 'os-bpc-plugin' is installed and that the following endpoint is accessible: " + req,
                    null
            );
            this.setPluginState(PluginState.NOT_ACCESSIBLE);
        } catch (Throwable t) {
            this.addError("Failed to get the registered 'os-bpc-plugin' filters using the endpoint: " + req, t);
            this.setPluginState(PluginState.ERRORS);
        } finally {
            if( objectMapper != null ) {
                ObjectMapperPool.getInstance().restore(objectMapper);
            }
            if( inputStream != null ) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }

        return result;
    }

    @Override
    public synchronized int registerFilter(FilterDTO filter) throws ServiceNotFoundException {
        LOG.info("registerFilter filter=" + filter);
        return this.registerFilter(this.openSearchServiceTracker.getService(), filter);
    }

    @Override
    public synchronized int registerFilter(OpenSearchService oss, FilterDTO filter) {

        LOG.info("registerFilter oss=..., filter=" + filter);

        // Holds the HTTP status of a completed request, or 500 when the request failed in any way.
        // Error statuses thrown by the client as IOException therefore also turn into 500 here.
        int result;
        Request req = new Request("PUT", "/_bpc/filters");
        req.addParameter("serverUUID", this.coreBundleConfiguration.getServerUUID());
        req.addParameter("index", filter.getIndex());
        // The boolean is sent as the literal text "true" or "false".
        req.addParameter(
                "sendIndexEventsOnlyForModifiedSources",
                (filter.isSendIndexEventsOnlyForModifiedSources() ? "true" : "false")
        );

        try {
            Response resp = oss.getClient().getLowLevelClient().performRequest(req);
            result = resp.getStatusLine().getStatusCode();
            this.setPluginState(PluginState.ACCESSIBLE);
        } catch (IOException ex) {
            this.addError(
                    "Please be sure that the 'os-bpc-plugin' is installed and that the following endpoint is accessible: " + req,
                    null
            );
            this.setPluginState(PluginState.NOT_ACCESSIBLE);
            result = 500;
        } catch (Throwable t) {
            this.addError("Failed to register the 'os-bpc-plugin' filter (" + filter + ") using the endpoint: " + req, t);
            this.setPluginState(PluginState.ERRORS);
            result = 500;
        }

        return result;
    }

    @Override
    public synchronized int unregisterFilter(FilterDTO filter) throws ServiceNotFoundException {
        LOG.info("unregisterFilter filter=" + filter);
        return this.unregisterFilter(this.openSearchServiceTracker.getService(), filter);
    }

    @Override
    public synchronized int unregisterFilter(OpenSearchService oss, FilterDTO filter) {

        LOG.info("unregisterFilter oss=..., filter=" + filter);

        int result;
        // Same endpoint and method as unregisterAllFilters; an index parameter limits the removal
        // to one filter, where the other method sends all=true.
        Request req = new Request("DELETE", "/_bpc/filters");
        req.addParameter("serverUUID", this.coreBundleConfiguration.getServerUUID());
        req.addParameter("index", filter.getIndex());

        try {
            Response resp = oss.getClient().getLowLevelClient().performRequest(req);
            result = resp.getStatusLine().getStatusCode();
            this.setPluginState(PluginState.ACCESSIBLE);
        } catch (IOException ex) {
            this.addError(
                    "Please be sure that the 'os-bpc-plugin' is installed and that the following endpoint is accessible: " + req,
                    null
            );
            this.setPluginState(PluginState.NOT_ACCESSIBLE);
            result = 500;
        } catch (Throwable t) {
            this.addError("Failed to unregister the 'os-bpc-plugin' filter (" + filter + ") using the endpoint: " + req, t);
            this.setPluginState(PluginState.ERRORS);
            result = 500;
        }

        return result;
    }

    @Override
    public synchronized int unregisterAllFilters() throws ServiceNotFoundException {
        LOG.info("unregisterAllFilters");
        return this.unregisterAllFilters(this.openSearchServiceTracker.getService());
    }

    @Override
    public synchronized int unregisterAllFilters(OpenSearchService oss) {

        LOG.info("unregisterAllFilters oss=...");

        int result;
        Request req = new Request("DELETE", "/_bpc/filters");
        req.addParameter("serverUUID", this.coreBundleConfiguration.getServerUUID());
        // all=true replaces the index parameter used by unregisterFilter.
        req.addParameter("all", "true");

        try {
            Response resp = oss.getClient().getLowLevelClient().performRequest(req);
            result = resp.getStatusLine().getStatusCode();
            this.setPluginState(PluginState.ACCESSIBLE);
        } catch (IOException ex) {
            this.addError(
                    "Please be sure that the 'os-bpc-plugin' is installed and that the following endpoint is accessible: " + req,
                    null
            );
            this.setPluginState(PluginState.NOT_ACCESSIBLE);
            result = 500;
        } catch (Throwable t) {
            this.addError(
                    "Failed to unregister all 'os-bpc-plugin' filters using the endpoint " + req,
                    t);
            this.setPluginState(PluginState.ERRORS);
            result = 500;
        }

        return result;
    }

    @Override
    public synchronized void registerFilters(FiltersDTO filtersToRegister) throws ServiceNotFoundException {
        LOG.info("registerFilters oss=... filtersToRegister=" + filtersToRegister);
        this.registerFilters(this.openSearchServiceTracker.getService(), filtersToRegister);
    }

    @Override
    public synchronized void registerFilters(OpenSearchService oss, FiltersDTO filtersToRegister) {

        LOG.info("registerFilters oss=... filtersToRegister=" + filtersToRegister);
        // The current state must be known before anything is removed. If the fetch fails, the
        // method returns before making any changes.
        FiltersDTO currentRegisteredFilters = this.getRegisteredFilters(oss);
        LOG.info("Current registered filters: " + currentRegisteredFilters);
        if( currentRegisteredFilters == null ) {
            // getRegisteredFilters has already recorded the error and the plugin state.
            return;
        }

        // Reconciles the plugin with the wanted set. For example, current {a, b} and wanted {b, c}
        // gives unregister a, register c, and leaves b untouched. A null wanted set unregisters
        // every current filter.
        for(FilterDTO currentRegisteredFilter : currentRegisteredFilters.getFilters()) {
            boolean toRegister =
                    filtersToRegister != null
                            && filtersToRegister.containsFilter(currentRegisteredFilter);
            if( !toRegister) {
                // Status codes from the individual calls are ignored; failures show only through
                // pluginState and getErrors.
                this.unregisterFilter(oss, currentRegisteredFilter);
            }
        }

        if( filtersToRegister != null ) {
            for(FilterDTO filterToRegister : filtersToRegister.getFilters()) {
                // Checked against the snapshot taken before the removals above, which remove only
                // filters that are absent from the wanted set.
                boolean alreadyRegistered = currentRegisteredFilters.containsFilter(filterToRegister);
                if( !alreadyRegistered ) {
                    this.registerFilter(oss, filterToRegister);
                }
            }
        }

    }

    @Override
    public synchronized ConnectedServersDTO getConnectedServers() throws ServiceNotFoundException {
        LOG.info("getConnectedServers");
        return this.getConnectedServers(this.openSearchServiceTracker.getService());
    }

    @Override
    public synchronized ConnectedServersDTO getConnectedServers(OpenSearchService oss) {

        LOG.info("getConnectedServers oss=" + oss);

        ConnectedServersDTO result = null;
        // Unlike the filter requests, this one sends no serverUUID parameter.
        Request req = new Request("GET", "/_bpc/servers");
        InputStream inputStream = null;
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();

        try {
            Response resp = oss.getClient().getLowLevelClient().performRequest(req);
            inputStream = resp.getEntity().getContent();

            Map<String, Object> jsonResponseMap = objectMapper.readValue(inputStream, Map.class);

            // On failure result stays null and the reason is recorded as in the other requests.
            result = new ConnectedServersDTO(jsonResponseMap);
            this.setPluginState(PluginState.ACCESSIBLE);
        } catch (IOException ex) {
            this.addError(
                    "Please be sure that the 'os-bpc-plugin' is installed and that the following endpoint is accessible: " + req,
                    null
            );
            this.setPluginState(PluginState.NOT_ACCESSIBLE);
        } catch (Throwable t) {
            this.addError("Failed to get the connected 'os-bpc-plugin' servers using the endpoint: " + req, t);
            this.setPluginState(PluginState.ERRORS);
        } finally {
            if( objectMapper != null ) {
                ObjectMapperPool.getInstance().restore(objectMapper);
            }
            if( inputStream != null ) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }

        return result;
    }
}
