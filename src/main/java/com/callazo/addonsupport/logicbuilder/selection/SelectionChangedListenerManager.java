package com.callazo.addonsupport.logicbuilder.selection;

import com.callazo.addonsupport.logicbuilder.listener.ListenerManager;

/**
 * <p>
 * <code>SelectionChangedListenerManager</code> objects allow implementors
 * of {@link SelectionChangedListener} to be added and removed.
 *
 * @see LogicBuilder
 */
public interface SelectionChangedListenerManager extends ListenerManager<SelectionChangedListener>
{
}
