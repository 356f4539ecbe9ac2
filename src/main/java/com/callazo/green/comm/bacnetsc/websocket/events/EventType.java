package com.callazo.green.comm.bacnetsc.websocket.events;

/**
 * An {@code EventType} is an object describing an event.
 */
public class EventType
{
    /**
     * Compared by reference elsewhere, so the name is only a label for logging.
     */
    private String eventType;

    public EventType(String eventType)
    {
        this.eventType = eventType;
    }

    @Override
    public String toString()
    {
        return eventType;
    }
}
