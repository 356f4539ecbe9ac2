/*
 * Creates menu action locations that all share one MenuLocator and one font, so the caller
 * supplies only the target menu, the action and the list that records added items.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui.placement;

import java.awt.Font;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;

public class MenuActionLocationFactory {

    private MenuLocator menuLocator;
    private Font font;

    public MenuActionLocationFactory(MenuLocator menuLocator, Font font) {
        this.menuLocator = menuLocator;
        this.font = font;
    }

    public MenuActionLocation create(JMenu menuComponent, Action action, List<JComponent> addedComponents) {
        return new MenuActionLocation(menuComponent, action, menuLocator, font, addedComponents);
    }

}
