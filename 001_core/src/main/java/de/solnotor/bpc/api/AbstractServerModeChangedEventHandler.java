/*
 * Dispatches server-mode events. An event is accepted only when its PROPERTY entry holds a
 * ServerModeOfThisServerChangedEvent. processEvent then calls the master hook or the slave hook,
 * chosen by the event's master flag.
 */
package de.solnotor.bpc.api;

import org.osgi.service.event.Event;

public abstract class AbstractServerModeChangedEventHandler extends AbstractEventHandler {

    public static final String PROPERTY = "ServerModeOfThisServerChanged";

    public record ServerModeOfThisServerChangedEvent(boolean master) {
    }

    @Override
    protected boolean canProcessEvent(Event event) {
        return event.getProperty(PROPERTY) instanceof ServerModeOfThisServerChangedEvent;
    }

    @Override
    public void processEvent(Event event) {
        // When reached through handleEvent this cast cannot fail, because canProcessEvent already
        // checked the type. A direct call with any other property value fails at the cast, or for
        // null at master().
        ServerModeOfThisServerChangedEvent modeEvent = (ServerModeOfThisServerChangedEvent) event.getProperty(PROPERTY);
        if (modeEvent.master()) {
            processThisIsNowTheMasterServer(modeEvent);
        } else {
            processThisIsNowASlaveServer(modeEvent);
        }
    }

    public abstract void processThisIsNowTheMasterServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent);

    public abstract void processThisIsNowASlaveServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent);
}
