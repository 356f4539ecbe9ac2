/*
 * Places one Swing action into the host window, either into a named top-level menu through a
 * location object whose methods pick the position, or directly onto the toolbar as a button. Each
 * component it creates ends up in the caller's addedComponents list, which is shared with the menu
 * locations it hands out, so that list holds every component placed for this action through these
 * paths.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui.placement;

import com.callazo.addonsupport.logicbuilder.ui.ActionAdder;
import com.callazo.addonsupport.logicbuilder.ui.ActionLocation;
import com.callazo.addonsupport.logicbuilder.ui.IllegalLocationException;

import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class ActionAdderImpl implements ActionAdder {
    private JMenuBar mainMenu;
    private JToolBar toolBar;
    private Action action;
    private MenuLocator menuLocator;
    private List<JComponent> addedComponents;
    private MenuActionLocationFactory menuActionLocationFactory;
    private ControlFactory controlFactory;

    public ActionAdderImpl(JMenuBar mainMenu, JToolBar toolBar, Action action, MenuLocator menuLocator, List<JComponent> addedComponents, MenuActionLocationFactory menuActionLocationFactory, ControlFactory controlFactory) {
        this.mainMenu = mainMenu;
        this.toolBar = toolBar;
        this.action = action;
        this.menuLocator = menuLocator;
        this.addedComponents = addedComponents;
        this.menuActionLocationFactory = menuActionLocationFactory;
        this.controlFactory = controlFactory;
    }

    /**
     * Looks the menu up among the bar's direct children by case-insensitive text and throws
     * IllegalLocationException if none matches; nothing is inserted yet, because only first, last,
     * after, before or replace on the returned location does that.
     */
    @NotNull
    public ActionLocation toMainMenu(@NotNull String menuName) throws IllegalLocationException {
        JMenu subMenu = menuLocator.findSubMenuWithName(mainMenu, menuName);
        return menuActionLocationFactory.create(subMenu, action, addedComponents);
    }

    /**
     * Unlike the menu path, this adds at once: the button is appended at the toolbar's end and
     * recorded.
     */
    public void toToolbar() {
        JButton button = controlFactory.createButton(action);
        toolBar.add(button);
        addedComponents.add(button);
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
