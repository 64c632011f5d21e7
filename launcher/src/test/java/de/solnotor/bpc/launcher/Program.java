/*
 * Starts the node and the program lazily on the first context() call, hands their addresses to the
 * program through system properties, and offers service lookup, polling and fixture items to the
 * tests.
 */
package de.solnotor.bpc.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.stubs.OpenSearchNode;

import java.net.ServerSocket;
import java.util.Set;

import org.osgi.framework.BundleContext;

/** One OpenSearch node from the stubs and one launched program, shared by all tests of the run. */
final class Program {

    /**
     * Chosen once, when the class loads, so the node started in context() and the tests agree on
     * the websocket port.
     */
    static final int WEBSOCKET_PORT = freePort();
    static final UserSession ALICE = new UserSession("alice", Set.of("staff"));
    static final UserSession BOB = new UserSession("bob", Set.of("guest"));
    private static BundleContext context;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * synchronized so that simultaneous first calls start only one node and one program.
     */
    static synchronized BundleContext context() throws Exception {
        if (context == null) {
            int port = freePort();
            OpenSearchNode.start(port, WEBSOCKET_PORT);
            // Set before Launcher.start(), because the program picks these properties up while it
            // starts.
            System.setProperty("de.solnotor.bpc.core.opensearch.host", "127.0.0.1");
            System.setProperty("de.solnotor.bpc.core.opensearch.port", String.valueOf(port));
            System.setProperty("de.solnotor.bpc.core.os-bpc-plugin.retryInterval", "1");
            System.setProperty("de.solnotor.bpc.core.defaultStorageServiceIndicesBackup", "{\"schedule\": \"0 0 2 * * ?\"}");
            context = Launcher.start().getBundleContext();
        }
        return context;
    }

    static <T> T service(Class<T> serviceClass) throws Exception {
        return context().getService(context().getServiceReference(serviceClass));
    }

    static void await(Condition condition) throws Exception {
        // Polls at most 150 times at 100 ms, about 15 seconds, then checks once more so that a
        // condition still false fails the test.
        for (int i = 0; i < 150 && !condition.holds(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.holds());
    }

    /** An item that alice may read and write, and that the role guest may read. */
    static StoreItem item(String id, Object value) {
        // The write restriction has no roles, so only the user alice may write. bob, who has the
        // role guest, may read.
        return new StoreItem(id, value, new ItemRestriction(Set.of("alice"), Set.of("guest")), new ItemRestriction(Set.of("alice"), null));
    }

    static int freePort() {
        // Port 0 lets the OS pick a free port. The socket closes on return, so the port is likely
        // but not certain to stay free.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
