/*
 * Holds the window pieces common to every action adder (the menu bar, toolbar, menu lookup and
 * factories) and makes a fresh ActionAdderImpl for each action.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui.placement;

import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

public class ActionHolderImplFactory {

    private JMenuBar mainMenu;
    private JToolBar toolBar;
    private MenuLocator menuLocator;
    private MenuActionLocationFactory menuActionLocationFactory;
    private ControlFactory controlFactory;

    public ActionHolderImplFactory(JMenuBar mainMenu, JToolBar toolBar, MenuLocator menuLocator, MenuActionLocationFactory menuActionLocationFactory, ControlFactory controlFactory) {
        this.mainMenu = mainMenu;
        this.toolBar = toolBar;
        this.menuLocator = menuLocator;
        this.menuActionLocationFactory = menuActionLocationFactory;
        this.controlFactory = controlFactory;
    }

    /**
     * Each call gets its own adder, but the list passed in is stored as is, so components the
     * adder places are appended to the caller's list.
     */
    public ActionAdderImpl create(Action action, List<JComponent> addedComponents) {
        return new ActionAdderImpl(mainMenu, toolBar, action, menuLocator, addedComponents, menuActionLocationFactory, controlFactory);
    }

}
