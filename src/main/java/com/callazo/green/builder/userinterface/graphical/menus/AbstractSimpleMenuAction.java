package com.callazo.green.builder.userinterface.graphical.menus;

import javax.swing.AbstractAction;

/**
 * An action for a menu item whose text and icon the item sets itself; subclasses supply only
 * actionPerformed.
 */
public abstract class AbstractSimpleMenuAction extends AbstractAction
{
    protected AbstractSimpleMenuAction()
    {
        // No name: the menu item supplies its text.
        super();
    }

    protected AbstractSimpleMenuAction(String name)
    {
        // The name is stored as the action's name value.
        super(name);
    }
}
