package com.callazo.green.addonsupport.web.menus;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An additional interface required for the menu system to obtain external menu entries.
 */
public interface MenuInternal extends Menu
{
    /**
     * Callers may iterate the result without a null check; an empty list means no external
     * entries.
     */
    @NotNull List<MenuEntry> getMenuEntries();
}
