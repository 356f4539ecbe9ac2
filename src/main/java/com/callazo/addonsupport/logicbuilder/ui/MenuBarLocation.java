package com.callazo.addonsupport.logicbuilder.ui;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Interface that specifies the location, or position, for where to place this menu within the logic builder.
 * The location is relative to an action somewhere in the menu. This interface is the second part of a two step
 * process to add the action to the menu, the first being to call {@link LogicUIManager#toMenuBar(String)}
 * to which a <code>MenuBarLocation</code> is returned. A second step "confirms" the addition to the menu. Once
 * a <code>MenuBarLocation</code> is obtained, assuming there are no problems or exceptions, one of the methods in this
 * interface must be invoked, otherwise you will have illegaly changed the state of the Logic Builder interface.
 *
 * @see LogicUIManager
 */
public interface MenuBarLocation
{
    /**
     * Places the menu at the very first position in the menu bar.
     */
    void first();

    /**
     * Places the menu at the very last position in the menu bar.
     */
    void last();

    /**
     * Places the menu immediately after the menu with the given name.
     *
     * @param menuName the name of the menu to place this menu after. If the menu item
     *                     does not exist, an exception is thrown. The only menu available
     *                      on the menubar by default is the help menu. For the add-on menus
     *                      you must include the names of menus created using {@link LogicUIManager#toMenuBar(String)}
     *                      and {@link ActionAdder#toMainMenu(String)}.
     * @throws IllegalLocationException If menu item doesn't exists.
     */
    void after(@NotNull String menuName) throws IllegalLocationException;

    /**
     * Places the menu immediately before the menu with the given name.
     *
     * @param menuName the name of the menu to place this menu before. If the menu item
     *                     does not exist, an exception is thrown. The only menu available
     *                      on the menubar by default are the Help menu. For the add-on menus
     *                      you must include the names of menus created using {@link LogicUIManager#toMenuBar(String)}
     *                      and {@link ActionAdder#toMainMenu(String)}.
     * @throws IllegalLocationException If menu item doesn't exists.
     */
    void before(@NotNull String menuName) throws IllegalLocationException;
}
