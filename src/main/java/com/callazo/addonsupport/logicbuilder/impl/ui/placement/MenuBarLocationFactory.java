/*
 * Creates locations for placing a whole menu on the main menu bar; the bar, the name lookup and
 * the font are fixed here, and each call supplies the menu and the list that records what gets
 * added.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui.placement;

import com.callazo.addonsupport.logicbuilder.ui.MenuBarLocation;

import java.awt.Font;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class MenuBarLocationFactory {

    private MenuLocator menuLocator;
    private JMenuBar mainMenu;
    private Font font;

    public MenuBarLocationFactory(JMenuBar mainMenu, MenuLocator menuLocator, Font font) {
        this.mainMenu = mainMenu;
        this.menuLocator = menuLocator;
        this.font = font;
    }

    public MenuBarLocation create(JMenu menuComponent, List<JComponent> addedComponents) {
        return new MenuBarLocationImpl(mainMenu, menuComponent, menuLocator, font, addedComponents);
    }
}
