package com.callazo.green.addonsupport.web.menus;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

/**
 * A factory for creating a menu child model.
 */
public class MenuFactory
{
    /**
     * Create the system menu for the add-on group.
     *
     * @return the system menu
     */
    @NotNull
    public static final MenuInternal createSystemMenu()
    {
        // Each call asks the application context for the "menuInternal" bean with "addonGroup" as
        // its argument, so the result is cast from whatever that bean definition supplies.
        return ApplicationContextFactory.getBean(MenuInternal.class, "menuInternal",
                new Object[]{"addonGroup"});
    }
}
