package com.callazo.green.comm.bacnetsc.websocket.events;

import java.util.Arrays;

/**
 * An {@code Event} is one event dispatched by {@link EventLoop}: its sender, listener, type and
 * arguments, plus where it was emitted when trace logging is on.
 */
public class Event
{
	/**
	 * Package-private so the event loop in this package reads the fields directly.
	 */
	final String callerInfo;
	final Object sender;
	final EventListener listener;
	final EventType eventType;
	final Object[] eventArgs;

	public Event(Object sender, EventListener listener, EventType eventType, Object... eventArgs)
	{
		// With callerInfo null, toString leaves out the " at ..." part.
		this(null, sender, listener, eventType, eventArgs);
	}

	public Event(String callerInfo, Object sender, EventListener listener, EventType eventType, Object... eventArgs)
	{
		this.callerInfo = callerInfo;
		this.sender = sender;
		this.listener = listener;
		this.eventType = eventType;
		// The argument array is kept as given, not copied.
		this.eventArgs = eventArgs;
	}

	@Override
	public String toString()
	{
		return eventType + " from " + sender + " to " + listener + " args " + Arrays.toString(eventArgs)
			+ (callerInfo != null ? " at " + callerInfo : "");
	}
}
