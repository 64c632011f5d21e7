// Stand-in: starts a real OpenSearch node in-process for local runs and tests.
package de.solnotor.bpc.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.opensearch.common.logging.LogConfigurator;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.util.io.IOUtils;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.transport.Netty4Plugin;

public class OpenSearchNode {
    static { // OpenSearch's log4j without a config file: INFO to the console
        LogConfigurator.configureWithoutConfig(Settings.builder().put("logger.level", "INFO").build());
    }

    private final Node node;
    private final Path home;

    private OpenSearchNode(Node node, Path home) {
        this.node = node;
        this.home = home;
    }

    public static OpenSearchNode start(int httpPort, int websocketPort) throws Exception {
        Path home = Files.createTempDirectory("bpc-opensearch-");
        Settings settings = Settings.builder()
                .put("path.home", home.toString())
                .put("cluster.name", "bpc-stubs")
                .put("node.name", "bpc-stubs-node")
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", httpPort)
                .put("transport.port", 0)
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .put(BpcPluginStandIn.WEBSOCKET_PORT.getKey(), websocketPort)
                .build();
        Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "bpc-stubs-node"),
                List.of(Netty4Plugin.class, BpcPluginStandIn.class), true) {};
        node.start();
        node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
        return new OpenSearchNode(node, home);
    }

    public void close() throws Exception {
        node.close();
        node.awaitClose(30, TimeUnit.SECONDS);
        IOUtils.rm(home);
    }

    public static void main(String[] args) throws Exception {
        OpenSearchNode node = start(Integer.getInteger("de.solnotor.bpc.stubs.opensearch.port", 9200),
                Integer.getInteger("de.solnotor.bpc.stubs.websocket.port", 9400));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        new CountDownLatch(1).await();
    }
}
