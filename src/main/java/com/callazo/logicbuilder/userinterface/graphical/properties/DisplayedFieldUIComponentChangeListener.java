package com.callazo.logicbuilder.userinterface.graphical.properties;

/**
 * Interface that defines how user components can be notified of changes in
 * another display field component
 *
 *
 */
public interface DisplayedFieldUIComponentChangeListener {
    /**
     * Takes no arguments, so listeners must read the new state themselves.
     */
    public void fieldChanged();
}
