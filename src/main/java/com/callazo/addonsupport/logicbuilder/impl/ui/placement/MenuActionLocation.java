/*
 * Inserts one action into a given menu as a JMenuItem at a position the caller chooses: top,
 * bottom, next to a named item, or in place of it. Named positions are resolved through
 * MenuLocator to an index that counts separators too, so the index can be handed straight to
 * JMenu.insert. Every inserted item gets the shared font and is appended to the shared
 * addedComponents list.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui.placement;

import com.callazo.addonsupport.logicbuilder.ui.ActionLocation;
import com.callazo.addonsupport.logicbuilder.ui.IllegalLocationException;

import java.awt.Font;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class MenuActionLocation implements ActionLocation {
    private JMenu menu;
    private Action action;
    private MenuLocator menuLocator;
    private Font font;
    private List<JComponent> addedComponents;

    public MenuActionLocation(JMenu menuComponent, Action action, MenuLocator menuLocator, Font font, List<JComponent> addedComponents) {
        menu = menuComponent;
        this.action = action;
        this.menuLocator = menuLocator;
        this.font = font;
        this.addedComponents = addedComponents;
    }

    public void first() {
        final JMenuItem item = menu.insert(action, 0);
        recordAndSetFont(item);
    }

    public void last() {
        final JMenuItem item = menu.add(action);
        recordAndSetFont(item);
    }

    /**
     * If the named item sits at index 2, the new item goes to 3 and the old items from 3 onwards
     * shift down by one; a missing name throws IllegalLocationException before anything changes.
     */
    public void after(@NotNull String itemName) throws IllegalLocationException {
        int index = menuLocator.findMenuItemWithNameIndex(menu, itemName);
        final JMenuItem item = menu.insert(action, index + 1);
        recordAndSetFont(item);
    }

    public void before(@NotNull String itemName) throws IllegalLocationException {
        int index = menuLocator.findMenuItemWithNameIndex(menu, itemName);
        final JMenuItem item = menu.insert(action, index);
        recordAndSetFont(item);
    }

    /**
     * The name check runs before insertion, so a mismatch leaves the menu untouched; the new item
     * then goes in at the old item's index, which pushes the old one to index+1, and that is why
     * that slot is removed.
     */
    public void replace(@NotNull String itemName) throws IllegalLocationException {
        int index = menuLocator.findMenuItemWithNameIndex(menu, itemName);
        verifyActionHasSameNameAsMenuItem(index);
        final JMenuItem item = menu.insert(action, index);
        menu.remove(index+1);
        recordAndSetFont(item);
    }

    private void verifyActionHasSameNameAsMenuItem(int oldItemIndex) {
        final JMenuItem oldItem = menu.getItem(oldItemIndex);
        if (!oldItem.getText().equalsIgnoreCase(action.getValue(Action.NAME).toString()))
            throw new RuntimeException("Replaced menu items must have the same name!");
    }

    private void recordAndSetFont(JMenuItem item) {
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
