package com.callazo.green.comm.bacnetsc.websocket.events;

import com.callazo.green.comm.bacnetsc.websocket.common.Log;

/**
 * {@code EventLoop} dispatches events to the listener for the event.
 *
 */
public class EventLoop
{
	private static Log log = new Log(EventLoop.class);
	
	private EventLoop() {}
	
	/**
	 * The event type for the "maintenance" event.
	 */
	public static final EventType EVENT_MAINTENANCE = new EventType("maintenance");

	/**
	 * Dispatches an event directly to the listener on the calling thread. When trace logging is
	 * enabled, the calling location is recorded with the event.
	 * @param sender The object that created the event
	 * @param listener The listener for the event
	 * @param eventType The event type
	 * @param eventArgs Optional event arguments passed to the listener when the event is handled
	 */
	public static void emit(Object sender, EventListener listener, EventType eventType, Object... eventArgs)
	{
		Event event;
		if (Log.isTraceEnabled())
		{
			StackTraceElement[] traceElement = Thread.currentThread().getStackTrace();
			// Index 2 skips getStackTrace and emit itself, so the recorded location is the caller
			// of emit.
			String callerInfo = traceElement[2].getClassName()+"."+traceElement[2].getMethodName()+":"+traceElement[2].getLineNumber()+" -- "+Thread.currentThread().getId();
			String[] callerClassInfo = callerInfo.split("\\.");
			// Keeps only the last two dot-separated parts, e.g. "a.b.Foo.bar:12 -- 7" becomes
			// "bar:12 -- 7" after the simple class name is dropped with the package.
			if (callerClassInfo.length > 2)
				callerInfo = callerClassInfo[callerClassInfo.length-2]+'.'+callerClassInfo[callerClassInfo.length-1];
			event = new Event(callerInfo, sender, listener, eventType, eventArgs);
		}
		else
		{
			event = new Event(sender, listener, eventType, eventArgs);
		}
		// Compared by identity; maintenance events are never trace-logged.
		if (event.eventType != EVENT_MAINTENANCE)
			log.trace("QUEUE:"+event);

		// A null listener is allowed; the event is logged but not delivered.
		if (listener != null)
			listener.handleEvent(sender, eventType, eventArgs);
	}
}
