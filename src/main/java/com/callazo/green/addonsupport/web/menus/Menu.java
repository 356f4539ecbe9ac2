package com.callazo.green.addonsupport.web.menus;

import org.jetbrains.annotations.NotNull;

/**
 * Represents one or more menus that can appear at the top of an web page.
 */
public interface Menu 
{
    /**
     * Create a new menu category.
     * @param category the name of the menu category.
     * @return A MenuLocator used to position new menu entries with respect to each other.
     */
    @NotNull MenuLocator addMenuGroup(@NotNull String category);

    /**
     * <p>Add an entry to the menu. The actual entry generated will be determined by one
     * of the methods of menu entry:
     * <ol>
     * <li><code>getKey</code> - The key can be used to associate menu specifications across different versions of a menu
     * customization.</li>
     * <li><code>getDisplayText</code> - Text that appears on the menu</li>
     * <li><code>getAccelerator</code> - Accelerator, if present</li>
     * <li><code>getAction</code> - Code to be executed if present</li>
     * </ol>
     * @param entry the fully specified entry to add to this menu
     * @return the MenuLocator representing the added entry, use this to control ordering of the new entry
     */
    @NotNull MenuLocator addMenuEntry(@NotNull MenuEntry entry);

}
