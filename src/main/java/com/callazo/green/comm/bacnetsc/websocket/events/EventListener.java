package com.callazo.green.comm.bacnetsc.websocket.events;

/**
 * A {@code Listener} object is passed into objects that want to receive events. 
 *
 */
public interface EventListener
{
	/**
	 * This method is called by {@link EventLoop#emit} with the sender, the type of the event and
	 * any optional arguments. The method may call {@link EventLoop#emit} with new events.
	 */
	void handleEvent(Object sender, EventType eventType, Object... eventArgs);
}
