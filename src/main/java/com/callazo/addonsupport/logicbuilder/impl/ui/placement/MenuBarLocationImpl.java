/*
 * Places a whole JMenu onto the main menu bar at a position the caller picks: first, near the end,
 * or next to a menu found by name. Named positions come from MenuLocator as indexes in the bar,
 * and every placed menu gets the shared font and is appended to the shared addedComponents list.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui.placement;

import com.callazo.addonsupport.logicbuilder.ui.IllegalLocationException;
import com.callazo.addonsupport.logicbuilder.ui.MenuBarLocation;

import java.awt.Font;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class MenuBarLocationImpl implements MenuBarLocation {
    private JMenuBar menuBar;
    private JMenu menu;
    private MenuLocator menuLocator;
    private Font font;
    private List<JComponent> addedComponents;

    public MenuBarLocationImpl(JMenuBar mainMenu, JMenu menuComponent, MenuLocator menuLocator, Font font, List<JComponent> addedComponents) {
        menuBar = mainMenu;
        menu = menuComponent;
        this.menuLocator = menuLocator;
        this.font = font;
        this.addedComponents = addedComponents;
    }

    public void first() {
        menuBar.add(menu, 0);
        recordAndSetFont(menu);
    }

    /**
     * Example: with 7 menus the index is 4, so the new menu lands at 4 and the old menus at 4, 5
     * and 6 move to 5, 6 and 7.
     */
    public void last() {
        // inserted ahead of the bar's final three menus
        menuBar.add(menu, menuBar.getMenuCount() - 3);
        recordAndSetFont(menu);
    }

    /**
     * A name that matches no menu throws IllegalLocationException before the bar is changed;
     * matching ignores case and takes the first hit.
     */
    public void after(@NotNull String itemName) throws IllegalLocationException {
        int index = menuLocator.findMenuBarWithNameIndex(menuBar, itemName);
        menuBar.add(menu, index + 1);
        recordAndSetFont(menu);
    }

    public void before(@NotNull String itemName) throws IllegalLocationException {
        int index = menuLocator.findMenuBarWithNameIndex(menuBar, itemName);
        menuBar.add(menu, index);
        recordAndSetFont(menu);
    }

    private void recordAndSetFont(JMenu item) {
        item.setFont(font);
        addedComponents.add(item);
    }

    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }

}
