/*
 * Drives the open-database wizard. It keeps the editor, which holds the shared data and
 * operations, and the interaction, which is the UI, and it moves between pages for the step
 * objects. Each goTo method creates or reuses a step, tells the interaction to show it, and then
 * calls beginStep. That order matters: OpeningDatabaseStep does its work inside beginStep and may
 * jump straight on to another page. openDatabase must be called first, because every other method
 * dereferences the editor or the interaction it stores.
 */
package com.callazo.green.config.foundation.services.opendatabase;

import com.callazo.green.config.foundation.ConfigUserSession;

public class OpenDatabaseWizard
{
    /**
     * Both remain null until openDatabase assigns them.
     */
    private OpenDatabaseEditor editor;
    private OpenDatabaseWizardInteraction interaction;
    private SelectDatabaseToOpenStep selectDatabaseToOpenStep;
    private OpeningDatabaseStep openingDatabaseStep;
    private TrendUpgradeWarningStep trendUpgradeWarningStep;
    private OpenDatabaseLoginStep openDatabaseLoginStep;
    private OpenDatabaseConnectionStep databaseConnectionStep;
    private OpenDatabaseErrorStep openDatabaseErrorStep;
    private UpgradeRequiredStep upgradeRequiredStep;
    private UpgradeProgressStep upgradeProgressStep;
    private UpdateDriversPreStep updateDriversPreStep;
    private UpdateDriversStep updateDriversStep;

    public OpenDatabaseWizard()
    {
    }

    public SelectDatabaseToOpenStep getSelectDatabaseStep()
    {
        return selectDatabaseToOpenStep;
    }

    public OpeningDatabaseStep getOpeningDatabaseStep()
    {
        return openingDatabaseStep;
    }

    public OpenDatabaseLoginStep getLoginStep()
    {
        return openDatabaseLoginStep;
    }

    public OpenDatabaseErrorStep getErrorStep()
    {
        return openDatabaseErrorStep;
    }

    public OpenDatabaseEditor getEditor()
    {
        return editor;
    }

    ConfigUserSession getUserSession()
    {
        return editor.getUserSession();
    }

    OpenDatabaseWizardInteraction getInteraction()
    {
        return interaction;
    }

    /**
     * Set when the upgrade progress step moves on; nothing in this class clears it.
     */
    private boolean requiresScanningForNewDrivers = false;

    public void setRequiresScanningForNewDrivers()
    {
        requiresScanningForNewDrivers = true;
    }

    public boolean requiresScanningForNewDrivers()
    {
        return requiresScanningForNewDrivers;
    }

    public void openDatabase(OpenDatabaseEditor editor, OpenDatabaseWizardInteraction interaction)
    {
        this.editor = editor;
        this.interaction = interaction;

        // The UI is started before the first page is shown.
        interaction.beginWizard();

        goToSelectDatabaseToOpenStep();
    }

    void close(boolean wasCanceled)
    {
        // Only a canceled close calls the editor's cancel; a successful finish just closes the UI.
        if (wasCanceled)
        {
            editor.cancel();
        }

        interaction.close();
    }

    void goToSelectDatabaseToOpenStep()
    {
        // The selection and connection steps are created once and reused, so returning to them
        // keeps the same object. Every other step is rebuilt on each visit, so its flags start
        // fresh.
        if (selectDatabaseToOpenStep == null)
            selectDatabaseToOpenStep = new SelectDatabaseToOpenStep(this);

        interaction.goToSelectDatabaseStep(selectDatabaseToOpenStep);
        selectDatabaseToOpenStep.beginStep();
    }

    void goToOpeningDatabaseStep(OpeningDatabaseStep.StepAfterOpeningDatabase stepAfterOpeningDatabase)
    {
        // The continuation value tells the opening step whether to go to login or to the driver
        // pre-scan once the database is open.
        openingDatabaseStep = new OpeningDatabaseStep(this, stepAfterOpeningDatabase);

        interaction.goToOpeningSystemStep(openingDatabaseStep);
        openingDatabaseStep.beginStep();
    }

    void goToTrendUpgradeWarningStep()
    {
        trendUpgradeWarningStep = new TrendUpgradeWarningStep(this);
        interaction.goToTrendUpgradeWarningStep(trendUpgradeWarningStep);
        trendUpgradeWarningStep.beginStep();
    }

    void goToLoginStep()
    {
        openDatabaseLoginStep = new OpenDatabaseLoginStep(this);
        getInteraction().goToLoginStep(openDatabaseLoginStep);
        openDatabaseLoginStep.beginStep();
    }

    void goToDatabaseConnectionStep()
    {
        if (databaseConnectionStep == null)
            databaseConnectionStep = new OpenDatabaseConnectionStep(this);

        interaction.goToDatabaseConnectionStep(databaseConnectionStep);
        databaseConnectionStep.beginStep();
    }

    void goToRequiresUpgradeStep()
    {
        upgradeRequiredStep = new UpgradeRequiredStep(this);
        interaction.goToUpgradeRequiredStep(upgradeRequiredStep);
        upgradeRequiredStep.beginStep();
    }

    void goToUpgradeProgressStep()
    {
        upgradeProgressStep = new UpgradeProgressStep(this);
        interaction.goToUpgradeProgressStep(upgradeProgressStep);
        upgradeProgressStep.beginStep();
    }

    void goToErrorStep(Throwable e)
    {
        openDatabaseErrorStep  = new OpenDatabaseErrorStep(this, e);
        interaction.goToErrorStep(openDatabaseErrorStep);
        openDatabaseErrorStep.beginStep();
    }

    void goToPreScanForNewDriversStep()
    {
        updateDriversPreStep = new UpdateDriversPreStep(this);
        // The pre-step is initialized before the UI sees it, so the page is given a ready step.
        updateDriversPreStep.initialize();
        interaction.goToPreScanForNewDriversStep(updateDriversPreStep);
        updateDriversPreStep.beginStep();
    }

    void goToScanForNewDriversStep()
    {
        // Must run after goToPreScanForNewDriversStep, because it takes the reload-drivers editor
        // from the pre-step created there.
        updateDriversStep = new UpdateDriversStep(this, updateDriversPreStep.getReloadDriversEditor());
        interaction.goToScanForNewDriversStep(updateDriversStep);
        updateDriversStep.beginStep();
    }


}
