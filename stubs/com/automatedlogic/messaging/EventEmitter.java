package com.automatedlogic.messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the maker's messaging event emitter (no registry serves it). The admin command
 * line publishes its progress and statistics events on topics such as
 * "/bas/migrate/import/progress" through it. This stand-in publishes nowhere: it keeps the events
 * it was given, in order, so they can be read back, and writes each one to standard error.
 */
public class EventEmitter
{
    /**
     * One emitted event.
     */
    public static final class Event
    {
        public final String topic;
        public final String eventName;
        public final String message;

        Event(String topic, String eventName, String message)
        {
            this.topic = topic;
            this.eventName = eventName;
            this.message = message;
        }

        @Override
        public String toString()
        {
            return topic + " " + eventName + ": " + message;
        }
    }

    private static final EventEmitter EMPTY = new EventEmitter(null, false);

    private final String topic;
    private final boolean retained;
    private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    private EventEmitter(String topic, boolean retained)
    {
        this.topic = topic;
        this.retained = retained;
    }

    /**
     * @param topic    the topic the events are published on
     * @param retained whether the last event is kept for late subscribers (recorded only)
     */
    public static EventEmitter getEventEmitter(String topic, boolean retained)
    {
        return new EventEmitter(topic, retained);
    }

    /**
     * An emitter that drops every event.
     */
    public static EventEmitter getEmptyEmitter()
    {
        return EMPTY;
    }

    public String getTopic()
    {
        return topic;
    }

    public boolean isRetained()
    {
        return retained;
    }

    /**
     * @param message   the event's text
     * @param eventName the kind of event
     * @param waitForDelivery whether the caller waits until the event is delivered; delivery here
     *                  is immediate either way
     */
    public void emitEvent(String message, String eventName, boolean waitForDelivery)
    {
        if (this == EMPTY)
            return;
        Event event = new Event(topic, eventName, message);
        events.add(event);
        System.err.println("[event] " + event);
    }

    /**
     * The events emitted so far, oldest first.
     */
    public List<Event> getEmittedEvents()
    {
        synchronized (events)
        {
            return new ArrayList<Event>(events);
        }
    }
}
