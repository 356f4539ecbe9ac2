/*
 * Finds menus and menu items by their displayed text, ignoring case and returning the first match
 * from index 0 up. Each lookup either returns a component or index or throws
 * IllegalLocationException with the searched name, so callers never see a not-found value.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui.placement;

import com.callazo.addonsupport.logicbuilder.ui.IllegalLocationException;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class MenuLocator {

    public JMenu findSubMenuWithName(JComponent parent, String name) throws IllegalLocationException {
        // Only direct children are scanned; menus nested deeper are not found.
        for (Component subComponent : parent.getComponents()) {
            if (isMatchingMenu(subComponent, name)) {
                return (JMenu) subComponent;
            }
        }
        throw new IllegalLocationException("Cannot locate menu item '" + name + "'");
    }

    private boolean isMatchingMenu(Component component, String name) {
        if (component != null && component instanceof JMenu)
            return name.equalsIgnoreCase(((JMenu)component).getText());
        return false;
    }

    /**
     * JMenu.getItem returns null for entries that are not menu items, such as separators, so those
     * are skipped but still counted, which keeps the index valid for insert.
     */
    public int findMenuItemWithNameIndex(JMenu parent, String name) throws IllegalLocationException {
        for (int index=0; index <parent.getItemCount(); index++){
            JMenuItem menuItem = parent.getItem(index);
            if (menuItem != null && (name.equalsIgnoreCase(menuItem.getText())))
                return index;
        }
        throw new IllegalLocationException("Cannot locate menu item '" + name + "'");
    }

    public int findMenuBarWithNameIndex(JMenuBar mainMenu, String itemName) throws IllegalLocationException {
        for (int index = 0; index < mainMenu.getMenuCount(); index++) {
            JMenu menu = mainMenu.getMenu(index);
            if (menu != null && menu.getText() != null && menu.getText().equalsIgnoreCase(itemName)) {
                return index;
            }
        }
        throw new IllegalLocationException("Cannot locate menu bar item '"+itemName+"'");
    }
}
