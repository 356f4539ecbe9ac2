/*
 * Menu action labelled "Migrate/Replicate" that creates the database migrate wizard for the given
 * parent window and shows its dialog; it implements Enableable so an enable/disable lord can
 * switch it on and off.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.ui.migratewizard.ConfigDatabaseMigrateWizard;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class MigrateDatabaseAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
    private Window parent;

    public MigrateDatabaseAction(Window parent)
    {
        super("Migrate/Replicate");
        this.parent = parent;
    }

    public void actionPerformed(ActionEvent e)
    {
        ConfigDatabaseMigrateWizard wizard = ConfigDatabaseMigrateWizard.create(parent);
        wizard.showDialog();
    }
}
