/*
 * Wizard-driven form of the test open-database interaction. Each goTo call stores the step object
 * it receives in its own field and makes it the current step of one WizardTestAssistant. Tests can
 * then read the step back, advance with next, and check the current step or the order of steps
 * through that assistant. The two driver-update steps are initialized here before they become
 * current. Version mismatches are silenced, where the parent class throws on them.
 */
package com.callazo.green.config.controller.test.interactions;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.foundation.services.ReloadDriversEditor;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseConnectionStep;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseErrorStep;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseLoginStep;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseWizardInteraction;
import com.callazo.green.config.foundation.services.opendatabase.OpeningDatabaseStep;
import com.callazo.green.config.foundation.services.opendatabase.SelectDatabaseToOpenStep;
import com.callazo.green.config.foundation.services.opendatabase.TrendUpgradeWarningStep;
import com.callazo.green.config.foundation.services.opendatabase.UpdateDriversPreStep;
import com.callazo.green.config.foundation.services.opendatabase.UpdateDriversStep;
import com.callazo.green.config.foundation.services.opendatabase.UpgradeProgressStep;
import com.callazo.green.config.foundation.services.opendatabase.UpgradeRequiredStep;
import com.callazo.green.config.foundation.test.WizardTestAssistant;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

public class TestOpenDatabaseWizardInteraction extends TestOpenDatabaseInteraction implements OpenDatabaseWizardInteraction
{
    /**
     * Every step change, every advance and every step check goes through this single assistant.
     */
    private WizardTestAssistant wizardTestAssistant = new WizardTestAssistant();

    /**
     * Each of these fields holds the last step of its kind passed in. It stays null until the
     * wizard reaches that step and is not cleared when the wizard moves on.
     */
    private SelectDatabaseToOpenStep selectDatabaseToOpenStep;
    private OpenDatabaseLoginStep openDatabaseLoginStep;
    private OpeningDatabaseStep openingDatabaseStep;
    private OpenDatabaseConnectionStep databaseConnectionStep;
    private UpgradeRequiredStep upgradeRequiredStep;
    private TrendUpgradeWarningStep trendUpgradeWarningStep;
    private UpgradeProgressStep upgradeProgressStep;
    private UpdateDriversPreStep updateDriversPreStep;
    private UpdateDriversStep updateDriversStep;
    private OpenDatabaseErrorStep openDatabaseErrorStep;
    /**
     * Set by close and never reset.
     */
    private boolean wasClosed = false;

    /**
     * Does nothing: a step becomes current only through one of the goTo calls.
     */
    public void beginWizard()
    {
    }

    public void goToSelectDatabaseStep(SelectDatabaseToOpenStep selectDatabaseToOpenStep)
    {
        this.selectDatabaseToOpenStep = selectDatabaseToOpenStep;
        wizardTestAssistant.setCurrentStep(selectDatabaseToOpenStep);
    }

    public void goToLoginStep(OpenDatabaseLoginStep openDatabaseLoginStep)
    {
        this.openDatabaseLoginStep = openDatabaseLoginStep;
        wizardTestAssistant.setCurrentStep(openDatabaseLoginStep);
    }

    public void goToOpeningSystemStep(OpeningDatabaseStep openingDatabaseStep)
    {
        this.openingDatabaseStep = openingDatabaseStep;
        wizardTestAssistant.setCurrentStep(openingDatabaseStep);
    }

    public void goToDatabaseConnectionStep(OpenDatabaseConnectionStep databaseConnectionStep)
    {
        this.databaseConnectionStep = databaseConnectionStep;
        wizardTestAssistant.setCurrentStep(databaseConnectionStep);
    }

    public void goToUpgradeRequiredStep(UpgradeRequiredStep upgradeRequiredStep)
    {
        this.upgradeRequiredStep = upgradeRequiredStep;
        wizardTestAssistant.setCurrentStep(upgradeRequiredStep);
    }

    public void goToTrendUpgradeWarningStep(TrendUpgradeWarningStep trendUpgradeWarningStep)
    {
        this.trendUpgradeWarningStep = trendUpgradeWarningStep;
        wizardTestAssistant.setCurrentStep(trendUpgradeWarningStep);
    }

    public void goToUpgradeProgressStep(UpgradeProgressStep upgradeProgressStep)
    {
        this.upgradeProgressStep = upgradeProgressStep;
        wizardTestAssistant.setCurrentStep(upgradeProgressStep);
    }

    public void goToPreScanForNewDriversStep(UpdateDriversPreStep updateDriversPreStep)
    {
        this.updateDriversPreStep = updateDriversPreStep;
        // Initialized before it becomes current, so a test that reads the current step gets a
        // ready step.
        this.updateDriversPreStep.initialize();
        wizardTestAssistant.setCurrentStep(updateDriversPreStep);
    }

    public void goToScanForNewDriversStep(UpdateDriversStep updateDriversStep)
    {
        this.updateDriversStep = updateDriversStep;
        // Initialization needs both interaction objects. Every callback is empty, so checked-state
        // and sort changes, reload progress and any error messages from the update are ignored.
        this.updateDriversStep.initialize(new ReloadDriversEditor.ReloadDriversEditorInteraction()
        {
            public void checkedStateChanged()
            {
            }

            public void sortOrderChanged()
            {
            }
        },
        new ReloadDriversEditor.UpdateDriverInteraction()
        {
            public void startOfUpdate()
            {
            }

            public void aboutToReload(String  oldDriverName, int currentIndex, int total)
            {
            }

            public void definitionReloaded(String  oldDriverName,
                                           String  newDriverName,
                                           List<CoreNode> reloadedEquipmentInstances)
            {
            }

            public void endOfUpdate()
            {
            }

            public void showErrorMessage(String errorMessage)
            {
            }
        });

        // Becomes current only after initialize has returned.
        wizardTestAssistant.setCurrentStep(updateDriversStep);
    }

    public void goToErrorStep(OpenDatabaseErrorStep openDatabaseErrorStep)
    {
        this.openDatabaseErrorStep = openDatabaseErrorStep;
        wizardTestAssistant.setCurrentStep(openDatabaseErrorStep);

    }

    /**
     * Only records the close. The current step held by the assistant is left unchanged.
     */
    public void close()
    {
        wasClosed = true;
    }

    /**
     * Nothing is saved, so a step's values change only if the test changes them directly.
     */
    public void saveCurrentStepValues()
    {
    }

    public void next()
    {
        wizardTestAssistant.next();
    }

    public boolean wasClosed()
    {
        return wasClosed;
    }

    /**
     * Comes from the assistant, so it reflects next calls and not only the last goTo.
     */
    public WizardFoundationStep getCurrentStep()
    {
        return wizardTestAssistant.getCurrentStep();
    }

    public SelectDatabaseToOpenStep getSelectDatabaseToOpenStep()
    {
        return selectDatabaseToOpenStep;
    }

    public OpenDatabaseLoginStep getOpenDatabaseLoginStep()
    {
        return openDatabaseLoginStep;
    }

    public OpeningDatabaseStep getOpeningDatabaseStep()
    {
        return openingDatabaseStep;
    }

    public OpenDatabaseConnectionStep getDatabaseConnectionStep()
    {
        return  databaseConnectionStep;
    }

    public UpgradeRequiredStep getUpgradeRequiredStep()
    {
        return upgradeRequiredStep;
    }

    public UpgradeProgressStep getUpgradeProgressStep()
    {
        return upgradeProgressStep;
    }

    public TrendUpgradeWarningStep getTrendUpgradeWarningStep()
    {
        return trendUpgradeWarningStep;
    }

    public UpdateDriversPreStep getUpdateDriversPreStep()
    {
        return updateDriversPreStep;
    }

    public UpdateDriversStep getUpdateDriversStep()
    {
        return updateDriversStep;
    }

    public OpenDatabaseErrorStep getOpenDatabaseErrorStep()
    {
        return openDatabaseErrorStep;
    }

    /**
     * Checks the current step against a class rather than a particular step object.
     */
    public boolean isCurrentStep(Class<? extends WizardFoundationStep> expectedClass)
    {
        return wizardTestAssistant.isCurrentStep(expectedClass);
    }

    public void ensureIsCurrentStep(Class<? extends WizardFoundationStep> expectedClass)
    {
        wizardTestAssistant.ensureIsCurrentStep(expectedClass);
    }

    /**
     * Passes the expected classes straight to the assistant, which does the check.
     */
    public void ensureStepOrder(Class<? extends WizardFoundationStep>... expectedSteps)
    {
        wizardTestAssistant.ensureStepOrder(expectedSteps);
    }

    // Version mismatches are tolerated in the wizard flow
    public void notifyDatabaseVersionMismatch(boolean isDowngrade, boolean canUpgradeInPlace,
                                              boolean isSubVersionMismatch, String versionNumber)
    {
    }

}
