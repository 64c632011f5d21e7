// Stand-in for the os-bpc-plugin, an OpenSearch plugin that is not part of this project.
package de.solnotor.bpc.stubs;

import static org.opensearch.rest.RestRequest.Method.DELETE;
import static org.opensearch.rest.RestRequest.Method.GET;
import static org.opensearch.rest.RestRequest.Method.PUT;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.opensearch.client.Client;
import org.opensearch.client.node.NodeClient;
import org.opensearch.cluster.ClusterChangedEvent;
import org.opensearch.cluster.metadata.IndexMetadata;
import org.opensearch.cluster.metadata.IndexNameExpressionResolver;
import org.opensearch.cluster.node.DiscoveryNodes;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.settings.ClusterSettings;
import org.opensearch.common.settings.IndexScopedSettings;
import org.opensearch.common.settings.Setting;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.settings.SettingsFilter;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.common.bytes.BytesReference;
import org.opensearch.core.common.io.stream.NamedWriteableRegistry;
import org.opensearch.core.index.Index;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.env.Environment;
import org.opensearch.env.NodeEnvironment;
import org.opensearch.plugins.ActionPlugin;
import org.opensearch.plugins.Plugin;
import org.opensearch.repositories.RepositoriesService;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestController;
import org.opensearch.rest.RestHandler;
import org.opensearch.rest.RestRequest;
import org.opensearch.script.ScriptService;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.watcher.ResourceWatcherService;

/** The /_bpc REST endpoints, and a websocket (path /ws/_bpc) that is told of every deleted index's aliases. */
public class BpcPluginStandIn extends Plugin implements ActionPlugin {

    public static final Setting<Integer> WEBSOCKET_PORT = Setting.intSetting("bpc.websocket.port", 9400, 0, Setting.Property.NodeScope);

    private final int websocketPort;
    /** serverUUID -> (index -> sendIndexEventsOnlyForModifiedSources), in registration order */
    private final Map<String, Map<String, Boolean>> filters = new HashMap<>();
    private final WebSocketServer websocketServer;

    public BpcPluginStandIn(Settings settings) {
        websocketPort = WEBSOCKET_PORT.get(settings);
        websocketServer = new WebSocketServer(new InetSocketAddress("127.0.0.1", websocketPort)) {
            @Override public void onOpen(WebSocket connection, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket connection, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket connection, String message) { }
            @Override public void onError(WebSocket connection, Exception ex) { }
            @Override public void onStart() { }
        };
        websocketServer.setReuseAddr(true);
    }

    @Override
    public List<Setting<?>> getSettings() {
        return List.of(WEBSOCKET_PORT);
    }

    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
            ResourceWatcherService resourceWatcherService, ScriptService scriptService, NamedXContentRegistry xContentRegistry,
            Environment environment, NodeEnvironment nodeEnvironment, NamedWriteableRegistry namedWriteableRegistry,
            IndexNameExpressionResolver resolver, Supplier<RepositoriesService> repositoriesService) {
        websocketServer.start();
        clusterService.addListener(this::sendIndexDeletedMessages);
        return List.of();
    }

    private void sendIndexDeletedMessages(ClusterChangedEvent event) {
        for (Index index : event.indicesDeleted()) {
            IndexMetadata metadata = event.previousState().metadata().index(index);
            for (String alias : metadata == null ? List.<String>of() : metadata.getAliases().keySet()) {
                try {
                    websocketServer.broadcast(BytesReference.bytes(XContentFactory.jsonBuilder().startObject().startObject("IndexDeleted")
                            .field("index", index.getName()).field("aliasOfBpcIndex", alias).endObject().endObject()).utf8ToString());
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        try {
            websocketServer.stop(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public List<RestHandler> getRestHandlers(Settings settings, RestController restController, ClusterSettings clusterSettings,
            IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter, IndexNameExpressionResolver resolver,
            Supplier<DiscoveryNodes> nodesInCluster) {
        return List.of(new BaseRestHandler() {
            @Override
            public String getName() {
                return "bpc_stand_in";
            }

            @Override
            public List<Route> routes() {
                return List.of(new Route(GET, "/_bpc/config"), new Route(GET, "/_bpc/servers"),
                        new Route(GET, "/_bpc/filters"), new Route(PUT, "/_bpc/filters"), new Route(DELETE, "/_bpc/filters"));
            }

            @Override
            protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
                Map<String, ?> body = handle(request);
                return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, channel.newBuilder().map(body)));
            }
        });
    }

    private synchronized Map<String, ?> handle(RestRequest request) {
        if (request.path().equals("/_bpc/config")) {
            return Map.of("websocket", Map.of("port", websocketPort));
        }
        if (request.path().equals("/_bpc/servers")) {
            List<String> servers = new ArrayList<>();
            for (WebSocket connection : websocketServer.getConnections()) {
                servers.add(connection.getRemoteSocketAddress().getHostString() + ":" + connection.getRemoteSocketAddress().getPort());
            }
            return Map.of("servers", servers);
        }
        String serverUUID = request.param("serverUUID");
        Map<String, Boolean> own = filters.computeIfAbsent(serverUUID, uuid -> new LinkedHashMap<>());
        if (request.method() == GET) {
            List<Map<String, Object>> list = new ArrayList<>();
            own.forEach((index, onlyModified) -> list.add(Map.of("index", index, "sendIndexEventsOnlyForModifiedSources", onlyModified)));
            return Map.of("filters", list);
        }
        if (request.method() == PUT) {
            own.put(request.param("index"), request.paramAsBoolean("sendIndexEventsOnlyForModifiedSources", false));
        } else if (request.paramAsBoolean("all", false)) {
            own.clear();
        } else {
            own.remove(request.param("index"));
        }
        return Map.of("acknowledged", true);
    }
}
