package com.callazo.green.update.ui;

import com.callazo.green.common.CJAboutDialog;
import com.callazo.green.update.UpdateManagerFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the "Update Info" tab that the about dialogs of the tools and the server show.
 */
public class UpdateAboutTabFactory
{
    private UpdateAboutTabFactory()
    {
    }

    @NotNull
    public static CJAboutDialog.Tab createTab()
    {
        // Each call builds a new tab, and every tab works over the one shared update manager.
        return new UpdateAboutTab(UpdateManagerFactory.getSingletonInstance());
    }
}
