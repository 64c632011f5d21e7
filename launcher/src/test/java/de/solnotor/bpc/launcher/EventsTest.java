/*
 * Checks the event wiring. A services tracker with nothing registered must throw, and handlers
 * added through EventRegistration must receive only events of their topic and setting name that
 * they accept. Events go through EventManager and arrive later, so results are polled.
 */
package de.solnotor.bpc.launcher;

import static de.solnotor.bpc.launcher.Program.await;
import static de.solnotor.bpc.launcher.Program.context;
import static de.solnotor.bpc.launcher.Program.service;
import static org.junit.jupiter.api.Assertions.*;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;

class EventsTest {

    @Test
    void trackerOfAMissingServiceThrows() throws Exception {
        // No Runnable service is registered in the program, so getService has nothing to return.
        assertThrows(ServiceNotFoundException.class, () -> new BpcServicesTracker<>(context(), Runnable.class).getService());
    }

    @Test
    void firedEventReachesTheHandlersOfItsTopicThatCanProcessIt() throws Exception {
        List<Object> received = new CopyOnWriteArrayList<>();
        EventRegistration registration = new EventRegistration(context());
        registration.forModuleUpdatedEvents("_core", "testSetting", new AbstractSettingUpdatedEventHandler() {
            @Override
            public void processSetting(Setting setting) {
                received.add(setting.getValue());
            }
        });
        registration.forOpenSearchPluginEvents(new AbstractEventHandler() {
            @Override
            protected boolean canProcessEvent(Event event) {
                return false;
            }

            @Override
            public void processEvent(Event event) {
                received.add("not to be processed");
            }
        });
        EventManager eventManager = service(EventManager.class);
        // Of the three events, the plugin event is refused, otherSetting doesn't match the
        // registered name testSetting, and only testSetting's value "2" gets through.
        eventManager.fireEvent(EventRegistration.OPENSEARCH_PLUGIN_TOPIC, "TestEvent", "x");
        eventManager.fireEvent("de/solnotor/module/_core", "otherSetting", new Setting("otherSetting", "1"));
        eventManager.fireEvent("de/solnotor/module/_core", "testSetting", new Setting("testSetting", "2"));
        await(() -> !received.isEmpty());
        // After the first arrival, the extra 300 ms lets any event that was wrongly delivered show
        // up before the list is compared.
        Thread.sleep(300);
        // Unregistered before the assertion, so a failure does not leave handlers behind on the
        // shared program.
        registration.unregisterAllEventHandler();
        assertEquals(List.of("2"), received);
    }
}
