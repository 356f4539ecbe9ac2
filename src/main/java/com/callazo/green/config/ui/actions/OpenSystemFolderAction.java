/*
 * Menu action that opens the core system directory in the platform file browser through
 * java.awt.Desktop. It observes database load and unload events and turns itself on only while a
 * database is loaded and the Desktop API is supported.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.core.main.Core;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;

/**
 * Open system folder allows the user to open the system folder in the desktop file browser.
 */
public class OpenSystemFolderAction extends AbstractAction implements DatabaseLord.DatabaseObserver
{

    private ConfigMainFrame configMainFrame;
    /**
     * Cached result of isSupported; the overriding setEnabled reads it to limit enabling.
     */
    private boolean isSupported = false;

    public OpenSystemFolderAction(ConfigMainFrame configMainFrame)
    {
        super("Open System Folder");
        this.configMainFrame = configMainFrame;
        configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
        // Computed once at construction; every later enable request uses this cached value.
        isSupported = this.isSupported();
        setEnabled(false);
    }

    /**
     * An enable request yields the cached support flag, while a disable request always disables.
     */
    public void setEnabled(boolean isEnabled)
    {
        if (isEnabled)
        {
            super.setEnabled(isSupported);
        }
        else
        {
            super.setEnabled(isEnabled);
        }
    }

    public void actionPerformed(ActionEvent ae)
    {
        try
        {
            File systemDirectory = Core.getSystemDirectory();

            // Desktop.open throws IOException when no application is associated with the folder or
            // the launch fails; the catch below only prints the stack trace.
            Desktop.getDesktop().open(systemDirectory);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public boolean isSupported()
    {
        if (Desktop.isDesktopSupported())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void databaseLoaded()
    {
        // Both load and unload ask the database lord for its current state, so the enabled state
        // follows isDatabaseLoaded rather than the kind of event.
        setEnabled(configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().isDatabaseLoaded());
    }

    public void databaseUnloaded()
    {
        setEnabled(configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().isDatabaseLoaded());
    }

    public void databaseSaved()
    {
    }
}
