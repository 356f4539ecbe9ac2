/*
 * UI side of the open-database wizard. The wizard calls beginWizard at the start, one goTo method
 * per page with the step to display, and close at the end. It extends both the generic wizard UI
 * interaction and the editor's open-database interaction, so a single object serves the wizard and
 * the editor. reportError shows a message under a title.
 */
package com.callazo.green.config.foundation.services.opendatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;

public interface OpenDatabaseWizardInteraction extends
    WizardFoundationStep.WizardUIInteraction,
    OpenDatabaseEditor.OpenDatabaseInteraction
{
    boolean informUserNoSystemsAreAvailable();

    void beginWizard();

    void goToSelectDatabaseStep(SelectDatabaseToOpenStep selectDatabaseStep);

    void goToLoginStep(OpenDatabaseLoginStep loginStep);

    void goToOpeningSystemStep(OpeningDatabaseStep openingDatabaseStep);

    void goToDatabaseConnectionStep(OpenDatabaseConnectionStep databaseConnectionStep);

    void goToUpgradeRequiredStep(UpgradeRequiredStep upgradeRequiredStep);

    void goToTrendUpgradeWarningStep(TrendUpgradeWarningStep trendUpgradeWarningStep);

    void goToUpgradeProgressStep(UpgradeProgressStep upgradeProgressStep);

    void goToPreScanForNewDriversStep(UpdateDriversPreStep updateDriversPreStep);

    void goToScanForNewDriversStep(UpdateDriversStep updateDriversStep);

    void goToErrorStep(OpenDatabaseErrorStep errorStep);

    void displayMessage(String message);

    void informUserLanguagePacksAreMissing(String systemName);

    void close();

    void reportError(String message, String title);
}
