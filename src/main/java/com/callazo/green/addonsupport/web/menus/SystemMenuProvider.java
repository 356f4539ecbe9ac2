package com.callazo.green.addonsupport.web.menus;

import com.callazo.green.addonsupport.access.Operator;

import org.jetbrains.annotations.NotNull;

/**
 * Used to register a provider for the top level menu for a browser window. This interface receives a menu
 * to be directly updated.
 */
public interface SystemMenuProvider
{
    /**
     * Key of the menu group for add-on entries.
     */
    @NotNull String ADDON_GROUP = "addonGroup";

    /**
     * Update the menu supplied, which represents the system menu for the indicated user.
     * 
     * @param operator the operator requesting this menu.
     * @param menu     the menu structure
     */
    void updateMenu(@NotNull Operator operator, @NotNull Menu menu);

}
