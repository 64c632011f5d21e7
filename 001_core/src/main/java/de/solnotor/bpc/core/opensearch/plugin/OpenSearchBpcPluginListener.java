/*
 * Opens the plugin's websocket and relays its text. The manager supplies the URL and receives
 * connection state and errors. Each complete message is parsed as a JSON object and fired through
 * the tracked EventManager. A close or failure clears the socket so that the next run reconnects.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.util.ObjectMapperPool;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * Each run opens the plugin's websocket when none is open. Every entry of a message is fired as an
 * event on the plugin topic.
 */
public class OpenSearchBpcPluginListener implements Runnable {

    private static final Logger LOG = Logger.getLogger(OpenSearchBpcPluginListener.class.getName());

    private final OpenSearchBpcPluginManager manager;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    /**
     * Volatile because run, the listener callbacks and destroy touch it from different threads;
     * null means not connected.
     */
    private volatile WebSocket webSocket;

    public OpenSearchBpcPluginListener(BundleContext bundleContext, OpenSearchBpcPluginManager manager) {
        this.manager = manager;
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    }

    @Override
    public void run() {
        if (webSocket != null) {
            return;
        }
        try {
            String url = manager.getOpenSearchBpcPluginWebsocketUrl();
            LOG.info("Connecting to the 'os-bpc-plugin' websocket " + url);
            // join blocks until the handshake ends, and a failed handshake throws
            // CompletionException, which is caught below.
            webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(url), new MessageListener()).join();
            manager.setWebsocketState(WebsocketState.CONNECTED);
        } catch (Exception ex) {
            // Covers a missing URL setting or service, a malformed URI and a failed handshake in
            // the same way.
            disconnected("Failed to connect to the 'os-bpc-plugin' websocket: " + ex.getMessage(), ex);
        }
    }

    private void disconnected(String message, Throwable t) {
        // Clearing the field first lets the next run try to connect again.
        webSocket = null;
        manager.addError(message, t);
        manager.setWebsocketState(WebsocketState.DISCONNECTED);
    }

    @SuppressWarnings("unchecked")
    private void fireMessageEntries(String message) {
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            EventManager eventManager = eventManagerTracker.getService();
            // Expects the message to be a JSON object, and each top-level entry becomes its own
            // event. For example, {"a":1,"b":2} fires two events, one with key a and one with key
            // b.
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) objectMapper.readValue(message, Map.class)).entrySet()) {
                eventManager.fireEvent(EventRegistration.OPENSEARCH_PLUGIN_TOPIC, entry.getKey(), entry.getValue());
            }
        } catch (Exception ex) {
            // A bad message is recorded and skipped while the connection stays open. Events
            // already fired before the failure are not taken back.
            manager.addError("Failed to process the 'os-bpc-plugin' message: " + message, ex);
        } finally {
            // The mapper goes back to the pool even when processing fails.
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    public void destroy() {
        WebSocket openWebSocket = webSocket;
        webSocket = null;
        if (openWebSocket != null) {
            openWebSocket.abort();
        }
        eventManagerTracker.close();
    }

    private class MessageListener implements WebSocket.Listener {

        /**
         * Collects the fragments of one message until the last one arrives. There is one builder
         * per listener, so one per connection.
         */
        private final StringBuilder text = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                fireMessageEntries(text.toString());
                text.setLength(0);
            }
            // Requests the next message; without this call the socket delivers nothing more.
            socket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
            disconnected("The 'os-bpc-plugin' websocket closed: " + statusCode + " " + reason, null);
            return null;
        }

        @Override
        public void onError(WebSocket socket, Throwable error) {
            disconnected("The 'os-bpc-plugin' websocket failed: " + error, error);
        }
    }
}
