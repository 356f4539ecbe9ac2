package com.callazo.green.addonsupport.web.menus;

import com.callazo.green.addonsupport.web.ItemLocator;

import org.jetbrains.annotations.NotNull;

/**
 * Used to locate menu entries, including groups, relative to other elements.
 */
public interface MenuLocator extends ItemLocator
{
    /**
     * Place the following menu entry into the given group.
     * @param group the group in which to place to current menu item.
     * @return a locator capable of placing this menu within the target group.
     */
    @NotNull MenuLocator inGroup(@NotNull String group);
}
