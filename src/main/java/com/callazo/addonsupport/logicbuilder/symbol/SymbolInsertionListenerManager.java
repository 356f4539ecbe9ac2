package com.callazo.addonsupport.logicbuilder.symbol;

import com.callazo.addonsupport.logicbuilder.listener.ListenerManager;

/**
 * <p>
 * Interface implemented by object responsible for adding and removing {@link SymbolInsertionListener}s to
 * the Logic Builder interface.
 *
 * @see LogicBuilder
 */
public interface SymbolInsertionListenerManager extends ListenerManager<SymbolInsertionListener>
{
    /* empty -- just package methods from super */
}
