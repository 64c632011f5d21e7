/*
 * Sends one-property events to a topic, and a missing underlying service surfaces as
 * ServiceNotFoundException.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;

public interface EventManager {

    /** Posts an event on the topic whose one property is key=value. */
    void fireEvent(String topic, String key, Object value) throws ServiceNotFoundException;
}
