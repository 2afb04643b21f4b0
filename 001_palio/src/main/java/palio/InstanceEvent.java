/*
 * Immutable pairing of a change type with the affected element. ELEMENT_CHANGED is its one type,
 * which Instance's designer listener sends to each registered InstanceListener.
 */
package palio;

import palio.pelements.PElement;

/**
 * A change of one element of an instance.
 */
public class InstanceEvent {

    public enum EventType {
        ELEMENT_CHANGED
    }

    private final EventType eventType;
    private final PElement element;

    public InstanceEvent(EventType eventType, PElement element) {
        this.eventType = eventType;
        this.element = element;
    }

    public EventType getEventType() {
        return eventType;
    }

    public PElement getElement() {
        return element;
    }
}
