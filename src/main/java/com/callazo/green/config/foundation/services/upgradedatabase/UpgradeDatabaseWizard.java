/*
 * Controls the upgrade wizard. It holds the editor and the UI interaction given to upgradeDatabase
 * and creates each step through its goTo methods. Each goTo builds a fresh step and hands it to
 * the interaction. For some steps the interaction returns a step-specific interaction, which is
 * set on the step before beginStep. Steps call back here to move on and to read earlier steps'
 * results. getDatabaseInfo combines the select and connection step values into the DatabaseInfo
 * that performUpgrade gives to the editor.
 */
package com.callazo.green.config.foundation.services.upgradedatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.foundation.DatabaseInfo;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.upgrade.RemainingTrendInformation;
import com.callazo.green.core.upgrade.RemainingTrendInformationFactory;
import com.callazo.green.core.upgrade.RemainingTrendInformationFactoryImpl;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.io.File;

public class UpgradeDatabaseWizard
{
    private UpgradeDatabaseInteraction interaction;
    private UpgradeDatabaseEditor editor;

    /**
     * Stays null until initializeRemainingTrendInformation runs; shouldShowTrendUpgradeWarning
     * passes it on unchanged.
     */
    private RemainingTrendInformation trendInformation;

    private SelectDatabaseToUpgradeStep selectDatabaseToUpgradeStep;
    private UpgradeDatabaseConnectionStep databaseConnectionStep;
    private BackupDatabaseStep backupDatabaseStep;
    private TrendUpgradeWarningStep trendUpgradeWarningStep;
    private UpgradeProgressStep upgradeProgressStep;
    private UpdateDriversPreStep updateDriversPreStep;
    private UpdateDriversStep updateDriversStep;
    private UpgradeDatabaseErrorStep errorStep;
    private UpgradeOpeningDatabaseStep openingDatabaseStep;
    private UpgradeDatabaseLoginStep loginStep;

    public void upgradeDatabase(UpgradeDatabaseEditor editor, UpgradeDatabaseInteraction interaction)
    {
        this.editor = editor;
        this.interaction = interaction;

        // The UI is told the wizard begins before the first step is shown.
        interaction.beginWizard();
        goToSelectDatabaseStep();

    }

    void goToSelectDatabaseStep()
    {
        selectDatabaseToUpgradeStep = new SelectDatabaseToUpgradeStep(this);
        SelectDatabaseToUpgradeStep.StepInteraction stepInteraction = interaction.goToSelectDatabaseStep(selectDatabaseToUpgradeStep);
        // The step-specific interaction is set before beginStep, so the step can use it as soon as
        // it starts.
        selectDatabaseToUpgradeStep.setInteraction(stepInteraction);
        selectDatabaseToUpgradeStep.beginStep();
    }

    void goToDatabaseConnectionsStep()
    {
        databaseConnectionStep = new UpgradeDatabaseConnectionStep(this);
        interaction.goToUpgradeDatabaseConnectionStep(databaseConnectionStep);
        databaseConnectionStep.beginStep();
    }

    void goToBackupDatabaseStep()
    {
        backupDatabaseStep = new BackupDatabaseStep(this);
        BackupDatabaseStep.StepInteraction stepInteraction = interaction.goToBackupDatabaseStep(backupDatabaseStep);
        backupDatabaseStep.setInteraction(stepInteraction);
        backupDatabaseStep.beginStep();
    }

    void goToTrendUpgradWarningStep()
    {
        trendUpgradeWarningStep = new TrendUpgradeWarningStep(this);
        interaction.goToTrendUpgradeWarningStep(trendUpgradeWarningStep);
        trendUpgradeWarningStep.beginStep();
    }

    void goToUpgradeProgressStep()
    {
        upgradeProgressStep = new UpgradeProgressStep(this);
        UpgradeProgressStep.StepInteraction stepInteraction = interaction.goToUpgradeProgressStep(upgradeProgressStep);
        upgradeProgressStep.setInteraction(stepInteraction);
        upgradeProgressStep.beginStep();
    }

    void goToLoginStep()
    {
        loginStep = new UpgradeDatabaseLoginStep(this);
        interaction.goToLoginStep(loginStep);
        loginStep.beginStep();
    }

    void goToOpeningDatabaseStep()
    {
        openingDatabaseStep = new UpgradeOpeningDatabaseStep(this);
        interaction.goToOpeningDatabaseStep(openingDatabaseStep);
        openingDatabaseStep.beginStep();
    }

    void goToPreScanForNewDriversStep()
    {
        updateDriversPreStep = new UpdateDriversPreStep(this);
        // The pre-step is initialized before the UI receives it. goToScanForNewDriversStep later
        // reads its reload-drivers editor, so this step must have run first.
        updateDriversPreStep.initialize();
        interaction.goToPreScanForNewDriversStep(updateDriversPreStep);
        updateDriversPreStep.beginStep();
    }

    void goToScanForNewDriversStep()
    {
        updateDriversStep = new UpdateDriversStep(this, updateDriversPreStep.getReloadDriversEditor());
        interaction.goToScanForNewDriversStep(updateDriversStep);
        updateDriversStep.beginStep();
    }

    /**
     * Replaces any earlier error step; only the latest one is kept.
     */
    void goToErrorStep(Exception e)
    {
        errorStep = new UpgradeDatabaseErrorStep(this, e);
        interaction.goToErrorStep(errorStep);
        errorStep.beginStep();
    }

    /**
     * Closes the UI only; unlike close(true), it does not cancel the editor.
     */
    void cancel()
    {
        interaction.close();
    }

    public UpgradeDatabaseInteraction getInteraction()
    {
        return interaction;
    }

    public SelectDatabaseToUpgradeStep getSelectDatabaseStep()
    {
        return selectDatabaseToUpgradeStep;
    }

    public UpgradeDatabaseConnectionStep getDatabaseConnectionStep()
    {
        return databaseConnectionStep;
    }

    public BackupDatabaseStep getBackupDatabaseStep()
    {
        return backupDatabaseStep;
    }

    public UpgradeProgressStep getUpgradeProgressStep()
    {
        return upgradeProgressStep;
    }

    public UpgradeDatabaseLoginStep getLoginStep()
    {
        return loginStep;
    }

    public UpgradeDatabaseEditor getEditor()
    {
        return editor;
    }

    boolean doesRequireConnectStringAndDriver()
    {
        // Needs the select step to exist, because the database type is read from it.
        return CoreDatabaseServer.isConnectStringRequired(selectDatabaseToUpgradeStep.getDatabaseType());
    }

    public void initializeRemainingTrendInformation()
    {
        // Takes the grandparent of the selected system directory; for example, base/systems/name
        // gives base. The next line needs a DbInfoSet, which getDatabaseInfo supplies only after
        // the connection step has been created.
        File upgradeSystemInstallBase = getSelectDatabaseStep().getSystemDirectoryToUpgrade().getParentFile().getParentFile();
        DBInfo dbInfo = getDatabaseInfo().getDbInfoSet().getDBInfo(DBInfo.Set.DBType.Trend);
        RemainingTrendInformationFactory remainingTrendInformationFactory = new RemainingTrendInformationFactoryImpl(dbInfo, upgradeSystemInstallBase);
        trendInformation = remainingTrendInformationFactory.getRemainingTrendInformation();
    }

    boolean shouldShowTrendUpgradeWarning()
    {
        return UpgradeUtility.shouldShowTrendUpgradeWarning(trendInformation);
    }

    public RemainingTrendInformation getTrendInformation()
    {
        return trendInformation;
    }

    public String getDatabaseType()
    {
        return selectDatabaseToUpgradeStep.getDatabaseType();
    }

    void performUpgrade(UpgradeProgressReporter reporter) throws Exception
    {
        DatabaseInfo dbInfo = getDatabaseInfo();
        // The new system path goes in twice: inside dbInfo as the copy's directory name and as
        // systemToOpen. As a result, later open and login calls target the upgraded copy. The
        // interaction also serves as the default-system callback.
        editor.performUpgrade(dbInfo, selectDatabaseToUpgradeStep.getSystemDirectoryToUpgrade(),
                selectDatabaseToUpgradeStep.getNewSystemPath(), reporter, interaction);
    }

    /**
     * Assemble the database information based on the results of all the previous steps in the wizard.
     *
     * @return the database infos.
     */
    private DatabaseInfo getDatabaseInfo()
    {
        // Always returns a new, non-null DatabaseInfo. Fields are filled only from steps that
        // exist, so missing steps leave their values unset.
        DatabaseInfo info = new DatabaseInfo();
        if (selectDatabaseToUpgradeStep != null)
        {
            info.setSystemDirectoryName(selectDatabaseToUpgradeStep.getNewSystemPath());
            info.setIsDefaultSystem(selectDatabaseToUpgradeStep.makeDefaultSystem());
            String dbType = selectDatabaseToUpgradeStep.getDatabaseType();
            info.setDatabaseType(dbType);
            if (databaseConnectionStep != null)
            {
                info.setDbInfoSet(databaseConnectionStep.getConnectionInfo().getDbInfoSet());
                // Server, port and instance are copied for every database type, whether or not
                // that type is used.
                for (DBInfo.Set.DBType type: DBInfo.Set.DBType.values())
                {
                    info.setServer(type, databaseConnectionStep.getServerField(type));
                    info.setPort(type, databaseConnectionStep.getPortField(type));
                    info.setInstance(type, databaseConnectionStep.getInstanceField(type));
                }
                info.setDbLogin(databaseConnectionStep.getDatabaseLogin());
                info.setDbPassword(databaseConnectionStep.getDatabasePassword());
            }
            // An upgrade is never an import, so the import flag is cleared and no import file is
            // set.
            info.setIsImportingDatabase(false);
            info.setImportFile(null);
        }
        return info;

    }

    /**
     * A cancelled close cancels the editor first; either way the UI is closed.
     */
    void close(boolean wasCanceled)
    {
        if (wasCanceled)
        {
            editor.cancel();
        }
        interaction.close();
    }

    /**
     * One object serves as the UI, the default-system callback and the editor's callback, so the
     * wizard can pass the same interaction to each.
     */
    public interface UpgradeDatabaseInteraction extends WizardFoundationStep.WizardUIInteraction, DatabaseLord.DefaultSystemInteraction, UpgradeDatabaseEditor.UpgradeDatabaseInteraction
    {
        void beginWizard();

        SelectDatabaseToUpgradeStep.StepInteraction goToSelectDatabaseStep(SelectDatabaseToUpgradeStep selectDatabaseStep);

        void goToUpgradeDatabaseConnectionStep(UpgradeDatabaseConnectionStep databaseConnectionStep);

        BackupDatabaseStep.StepInteraction goToBackupDatabaseStep(BackupDatabaseStep backupDatabaseStep);

        void goToTrendUpgradeWarningStep(TrendUpgradeWarningStep warningStep);

        UpgradeProgressStep.StepInteraction goToUpgradeProgressStep(UpgradeProgressStep upgradeProgressStep);

        void goToErrorStep(UpgradeDatabaseErrorStep errorStep);

        void goToOpeningDatabaseStep(UpgradeOpeningDatabaseStep upgradeOpeningDatabaseStep);

        void goToLoginStep(UpgradeDatabaseLoginStep loginStep);

        void goToPreScanForNewDriversStep(UpdateDriversPreStep updateDriversPreStep);

        void goToScanForNewDriversStep(UpdateDriversStep updateDriversStep);

        void close();
    }
}
