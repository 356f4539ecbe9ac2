package com.callazo.addonsupport.logicbuilder.ui;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Interface that specifies the location, or position, for where to place this action within the logic builder.
 * The location is relative to an action somewhere in the menu. This interface is the second part of a two step
 * process to add the action to the menu, the first being to call {@link ActionAdder#toMainMenu(String)}
 * to which an <code>ActionLocation</code> is returned. A second step "confirms" the addition to the menu. Once
 * an <code>ActionLocation</code> is obtained, assuming there are no problems or exceptions, one of the methods in this
 * interface must be invoked, otherwise you will have illegaly changed the state of the Logic Builder interface.
 *
 * @see LogicUIManager
 */
public interface ActionLocation
{
    /**
     * Places the action at the very first position in the menu.
     */
    void first();

    /**
     * Places the action at the very last position in the menu.
     */
    void last();

    /**
     * Places the action immediately after the menu item with the given name.
     *
     * @param menuItemName the name of the menu item to place this action after. If the menu item
     *                     does not exist, an exception is thrown.
     * @throws IllegalLocationException If menu item doesn't exists.
     */
    void after(@NotNull String menuItemName) throws IllegalLocationException;

    /**
     * Places the action immediately before the menu item with the given name.
     *
     * @param menuItemName the name of the menu item to place this action before. If the menu item
     *                     does not exist, an exception is thrown.
     * @throws IllegalLocationException If menu item doesn't exists.
     */
    void before(@NotNull String menuItemName) throws IllegalLocationException;

    /**
     * Replaces the menu item with the given name with this action.
     *
     * @param menuItemName the name of the menu item to be replaced with this action. If the menu item
     *                     does not exist, an exception is thrown.
     * @throws IllegalLocationException If menu item doesn't exists.
     */
    void replace(@NotNull String menuItemName) throws IllegalLocationException;
}
