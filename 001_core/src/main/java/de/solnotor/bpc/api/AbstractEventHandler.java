/*
 * Filters OSGi events before handling them: handleEvent passes an event on to processEvent only
 * when the subclass's canProcessEvent accepts it.
 */
package de.solnotor.bpc.api;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public abstract class AbstractEventHandler implements EventHandler {

    @Override
    public void handleEvent(Event event) {
        if (canProcessEvent(event)) {
            processEvent(event);
        }
    }

    protected abstract boolean canProcessEvent(Event event);

    public abstract void processEvent(Event event);
}
