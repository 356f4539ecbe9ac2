package com.callazo.addonsupport.logicbuilder.ui;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Interface responsible for adding the action to a specific location. Once an {@link ActionAdder} is
 * obtained, the caller must call one of the methods in this interface--it is illegal to call none.
 */
public interface ActionAdder
{
    /**
     * Adds to the main menu bar.
     *
     * @param menuBarName name of the menu to add this menu to. If the menu already exists and
     *                      a menu with the same name already exists, then the existing menu is
     *                      used and only the menu name is required. If the menu does not yet exist,
     *                      then the menu name must be prefixed with the placement of this menu
     *                      using the following format: <code>&lt;location&gt;[/&lt;menu_name&gt;]</code>
     *                      where <code>&lt;location&gt;</code> must be one of: <code>{@value Resources#LAST_MENU}</code>,
     *                      <code>{@value Resources#FIRST_MENU}</code>, <code>{@value Resources#BEFORE_MENU}</code>,
     *                      or <code>{@value Resources#AFTER_MENU}</code>. {@value Resources#BEFORE_MENU} and
     *                      {@value Resources#AFTER_MENU} are followed by the name of the menu to place it before/after,
     *                      e.g. <code>After/Help/</code> would place a new menu after the Help menu. Specifying
     *                      {@value Resources#LAST_MENU} and {@value Resources#FIRST_MENU} are the simplest; they only
     *                      require one value--the name of the menu.
     * @return the location to add this action towards the beginning, end, or in a specific location within a menu.
     * @throws IllegalLocationException If the menu name contains invalid syntax or it references
     * a menu that doesn't exist.
     */
    @NotNull
    ActionLocation toMainMenu(@NotNull String menuBarName) throws IllegalLocationException;

    /**
     * Adds to this action to the toolbar above the logic panels. If there are already some actions assigned
     * to the toolbar, then the new radio tool will be added to the end. If you with to assign to a
     * different location you must remove all actions and re-add them.
     */
    void toToolbar();
}
