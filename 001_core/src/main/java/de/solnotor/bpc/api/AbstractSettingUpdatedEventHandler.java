/*
 * Passes every Setting found among an event's property values to processSetting. All events are
 * accepted, and one event can yield several settings or none.
 */
package de.solnotor.bpc.api;

import org.osgi.service.event.Event;

public abstract class AbstractSettingUpdatedEventHandler extends AbstractEventHandler {

    @Override
    protected boolean canProcessEvent(Event event) {
        return true;
    }

    @Override
    public void processEvent(Event event) {
        for (String name : event.getPropertyNames()) {
            if (event.getProperty(name) instanceof Setting setting) {
                processSetting(setting);
            }
        }
    }

    public abstract void processSetting(Setting setting);
}
