package com.callazo.addonsupport.logicbuilder.symbol;

import com.callazo.addonsupport.logicbuilder.listener.ListenerManager;

/**
 * <p>
 * Interface implemeneted by object responsible for adding and removing {@link PasteListener}s to
 * the Logic Builder interface.
 *
 * @see LogicBuilder
 */
public interface PasteListenerManager extends ListenerManager<PasteListener>
{
    /* empty -- just package methods from super */
}
