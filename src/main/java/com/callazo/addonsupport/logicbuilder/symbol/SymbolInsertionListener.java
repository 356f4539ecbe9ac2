package com.callazo.addonsupport.logicbuilder.symbol;

/**
 * Implement this interface to be notified when logic has been added to the logic panel AFTER
 * it has been inserted. This listener is notified for all logic that is added via {@value Resources#PASTED}
 * and {@value Resources#PLACED}; i.e. you can't choose to listen for only one operation type. If you
 * want only one then check what type is being performed.
 *
 * @see SymbolInsertionListenerManager
 */
public interface SymbolInsertionListener extends LogicInsertedListener
{
}
