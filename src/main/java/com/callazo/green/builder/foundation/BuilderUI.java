package com.callazo.green.builder.foundation;

import java.awt.Component;
import java.util.Locale;

/**
 * The Builder UI must implement this interface so that the foundation can interact with it.
 */
public interface BuilderUI {

    /**
     * Component the foundation can use as the parent of windows and dialogs it opens.
     */
    public abstract Component getParent();

    /**
     * Return true if interface can shutdown, otherwise false
     * @return boolean True if can shutdown
     */
    public abstract boolean shutdownInterface();

    /**
     * Pushes a change to the UI; the shown code puts no limit on the type of obj.
     */
    public abstract void updateUI(Object obj);

    public abstract Locale getDefaultLocale();

}
