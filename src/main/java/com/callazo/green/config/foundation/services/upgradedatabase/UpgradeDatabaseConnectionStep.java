package com.callazo.green.config.foundation.services.upgradedatabase;

import com.callazo.green.config.foundation.services.AbstractDatabaseConnectionStepOld;
import com.callazo.green.config.foundation.services.opendatabase.ConnectionInfo;

public class UpgradeDatabaseConnectionStep extends AbstractDatabaseConnectionStepOld
{
    private UpgradeDatabaseWizard editor;

    public UpgradeDatabaseConnectionStep(UpgradeDatabaseWizard editor)
    {
        // The anonymous parent reads the name and type from the wizard on every call, so later
        // edits in the selection step are seen. It uses the constructor parameter because the
        // field is not assigned yet.
        super(new ConnectionInfo(new ConnectionInfo.ConnectionInfoParent()
        {
            @Override
            public String getSystemName()
            {
                return editor.getSelectDatabaseStep().getNewSystemName();
            }

            @Override
            public String getDatabaseType()
            {
                return editor.getDatabaseType();
            }
        }));

        this.editor = editor;
        // Preloads the settings from the chosen directory, so the selection step must already hold
        // one.
        connectionInfo.updateConnectionSettings(editor.getSelectDatabaseStep().getSystemDirectoryToUpgrade());
    }

    @Override
    public void next()
    {
        // Trend information is refreshed before the warning check below.
        editor.initializeRemainingTrendInformation();

        if(editor.shouldShowTrendUpgradeWarning())
        {
            editor.goToTrendUpgradWarningStep();
        }
        else
        {
            editor.goToBackupDatabaseStep();
        }
    }

    @Override
    public void previous()
    {
        editor.goToSelectDatabaseStep();
    }

    @Override
    public void cancel()
    {
        editor.cancel();
    }

    @Override
    public String getDatabaseType()
    {
        return editor.getDatabaseType();
    }
}
