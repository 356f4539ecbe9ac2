/*
 * Accepts active-logic listener registrations and throws them away, so a listener passed to
 * addListener is never stored and nothing here ever calls it back. SINGLETON gives callers one
 * shared instance to pass around.
 */
package com.callazo.addonsupport.logicbuilder.impl.headless.listeners;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.active.ActiveLogicListener;
import com.callazo.addonsupport.logicbuilder.listener.ListenerManager;

import org.jetbrains.annotations.NotNull;

public class HeadlessActiveLogicListenerManager implements ListenerManager<ActiveLogicListener>
{
	public static final HeadlessActiveLogicListenerManager SINGLETON = new HeadlessActiveLogicListenerManager();

	@Override
	public void addListener(@NotNull ActiveLogicListener activeLogicListener)
	{
		//nothing
	}

	@Override
	public void removeListener(@NotNull ActiveLogicListener activeLogicListener)
	{
		//nothing
	}
}
