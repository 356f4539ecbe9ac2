/*
 * Listener manager type fixed to ActiveLogicListener, adding no members of its own.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic.active;

import com.callazo.addonsupport.logicbuilder.listener.ListenerManager;

public interface ActiveLogicListenerManager extends ListenerManager<ActiveLogicListener>
{
}
