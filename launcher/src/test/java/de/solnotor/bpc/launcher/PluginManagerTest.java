/*
 * Integration tests of OpenSearchBpcPluginManager against the plugin's /_bpc endpoints and its
 * websocket, all served by the OpenSearch node started in Program. They cover config and URL
 * lookup, filter registration, the listener that turns websocket messages into OSGi events, and
 * the error list kept when the plugin can't be reached. All tests share one manager and one
 * plugin, so filter and error state carries over from one test to the next.
 */
package de.solnotor.bpc.launcher;

import static de.solnotor.bpc.launcher.Program.await;
import static de.solnotor.bpc.launcher.Program.context;
import static de.solnotor.bpc.launcher.Program.service;
import static org.junit.jupiter.api.Assertions.*;

import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginError;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.core.opensearch.plugin.PluginState;
import de.solnotor.bpc.core.opensearch.plugin.WebsocketState;
import de.solnotor.bpc.core.service.OpenSearchServiceImpl;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;

class PluginManagerTest {

    private static final FilterDTO A = new FilterDTO("filter-a", true);
    private static final FilterDTO B = new FilterDTO("filter-b", false);

    /**
     * Builds the DTO in the map shape the plugin's GET /_bpc/filters returns: a filters list of
     * maps, each with an index and a sendIndexEventsOnlyForModifiedSources flag.
     */
    private static FiltersDTO filters(FilterDTO... filters) {
        return new FiltersDTO(Map.of("filters", List.of(filters).stream()
                .map(f -> Map.of("index", f.getIndex(), "sendIndexEventsOnlyForModifiedSources", f.isSendIndexEventsOnlyForModifiedSources()))
                .toList()));
    }

    private static OpenSearchBpcPluginManager manager;

    @BeforeAll
    static void findManager() throws Exception {
        manager = service(OpenSearchBpcPluginManager.class);
    }

    private static List<FilterDTO> registered() throws Exception {
        return manager.getRegisteredFilters().getFilters();
    }

    @Test
    void configAndWebsocketUrl() throws Exception {
        assertEquals(Program.WEBSOCKET_PORT, manager.getOpenSearchBpcPluginConfig().getWebsocket().getPort());
        // The URL is built from the host of the OpenSearch connection, the websocket port the
        // plugin reports and the fixed path /ws/_bpc.
        assertEquals("ws://127.0.0.1:" + Program.WEBSOCKET_PORT + "/ws/_bpc", manager.getOpenSearchBpcPluginWebsocketUrl());
        assertEquals(PluginState.ACCESSIBLE, manager.getPluginState());
    }

    @Test
    void registeringAndUnregisteringFilters() throws Exception {
        // Each call returns the HTTP status of the plugin's response. The plugin keeps filters in
        // registration order, so the list reads A then B.
        assertEquals(200, manager.registerFilter(A));
        assertEquals(200, manager.registerFilter(B));
        assertEquals(List.of(A, B), registered());
        assertEquals(200, manager.unregisterFilter(A));
        assertEquals(List.of(B), registered());
        assertEquals(200, manager.unregisterAllFilters());
        assertEquals(List.of(), registered());

        FilterDTO bChanged = new FilterDTO("filter-b", true);
        // registerFilters replaces rather than adds: after A and B, then bChanged, only bChanged
        // is left, with its flag now true.
        manager.registerFilters(filters(A, B));
        manager.registerFilters(filters(bChanged));
        assertEquals(List.of(bChanged), registered());
        // A null DTO clears all filters.
        manager.registerFilters((FiltersDTO) null);
        assertEquals(List.of(), registered());
    }

    @Test
    void listenerConnectsAndFiresThePluginMessages() throws Exception {
        await(() -> manager.getWebsocketState() == WebsocketState.CONNECTED);
        // Exactly one connection is expected, the program's own websocket listener.
        assertEquals(1, manager.getConnectedServers().getServers().size());

        List<Event> events = new CopyOnWriteArrayList<>();
        EventRegistration registration = new EventRegistration(context());
        registration.forOpenSearchPluginEvents(events::add);
        // Switching the state off and on fires WebsocketState events; the last assertion looks for
        // CONNECTED among them.
        manager.setWebsocketState(WebsocketState.DISCONNECTED);
        manager.setWebsocketState(WebsocketState.CONNECTED);
        OpenSearchService oss = service(OpenSearchService.class);
        // Creating and then deleting a managed index makes the plugin broadcast IndexDeleted, with
        // the concrete index and its alias. That arrives here as an event property holding the
        // same map.
        String index = oss.getManagedIndicesHandler().createManagedIndex("plugin-test");
        oss.deleteIndex(index);
        await(() -> events.stream().anyMatch(e -> Map.of("index", index, "aliasOfBpcIndex", "plugin-test").equals(e.getProperty("IndexDeleted"))));
        assertTrue(events.stream().anyMatch(e -> e.getProperty("WebsocketState") == WebsocketState.CONNECTED));
        registration.unregisterAllEventHandler();
    }

    @Test
    void unreachablePluginIsRecorded() throws Exception {
        // Points a service at a port with no listener. freePort only found the port free a moment
        // ago, and nothing here binds it.
        OpenSearchServiceImpl closedPort = new OpenSearchServiceImpl(null, "127.0.0.1", Program.freePort());
        // A failed config fetch gives null, sets the state to NOT_ACCESSIBLE and appends an error
        // that names the path that failed.
        assertNull(manager.getOpenSearchBpcPluginConfig(closedPort));
        assertEquals(PluginState.NOT_ACCESSIBLE, manager.getPluginState());
        assertTrue(manager.getErrors().get(manager.getErrors().size() - 1).getMessage().contains("/_bpc/config"));
        // Filter registration against the same port appends its own error, which becomes the
        // newest entry.
        manager.registerFilters(closedPort, filters(A));
        assertTrue(manager.getErrors().get(manager.getErrors().size() - 1).getMessage().contains("/_bpc/filters"));

        // While the unreachable service ranks first, the websocket URL can't be had.
        Hashtable<String, Object> ranking = new Hashtable<>(Map.of(Constants.SERVICE_RANKING, 100));
        // A ranking of 100 puts this service ahead of the program's own OpenSearchService, so the
        // URL lookup uses it and fails with SettingException.
        ServiceRegistration<OpenSearchService> registration = context().registerService(OpenSearchService.class, closedPort, ranking);
        try {
            assertThrows(SettingException.class, manager::getOpenSearchBpcPluginWebsocketUrl);
        } finally {
            registration.unregister();
            // In finally, so the extra registration and service are released even when the
            // assertion fails.
            closedPort.shutdownService();
        }
    }

    @Test
    void errorListMergesRepeatsAndKeepsTheLastTen() throws Exception {
        // 24 calls with 12 distinct messages. Repeats are merged, giving 12 entries, and only the
        // last ten are kept: error 1 and error 2 drop out, leaving error 3 to error 12.
        for (int i = 1; i <= 12; i++) {
            manager.addError("error " + i, null);
            manager.addError("error " + i, null);
        }
        List<OpenSearchBpcPluginError> errors = manager.getErrors();
        assertEquals(10, errors.size());
        assertEquals("error 3", errors.get(0).getMessage());
        assertEquals("error 12", errors.get(9).getMessage());
        // error 2 is the newer of the two dropped entries.
        assertFalse(errors.contains(new OpenSearchBpcPluginError("error 2", null)));
    }
}
