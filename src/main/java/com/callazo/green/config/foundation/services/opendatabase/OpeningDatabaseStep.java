/*
 * Page with no user input that opens the selected system as soon as it begins and routes onward
 * from the result. If an upgrade is required, it loads trend information and goes to the trend
 * warning or the upgrade-required page. On failure it closes the UI. Otherwise it continues to
 * login or to the driver pre-scan, whichever was chosen at construction. All buttons are disabled
 * because the step leaves by itself.
 */
package com.callazo.green.config.foundation.services.opendatabase;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.core.upgrade.RemainingTrendInformation;
import com.callazo.green.core.upgrade.RemainingTrendInformationFactory;
import com.callazo.green.core.upgrade.RemainingTrendInformationFactoryImpl;

public class OpeningDatabaseStep implements WizardFoundationStep
{
    private OpenDatabaseWizard openDatabaseWizard;

    public enum StepAfterOpeningDatabase
    {
        Login,
        PreScanForDrivers
    };

    /**
     * The initializer is always overwritten by the constructor argument. A null argument would
     * make the switch in beginStep throw NullPointerException, which the catch block reports as an
     * unexpected error.
     */
    private StepAfterOpeningDatabase nextStep = StepAfterOpeningDatabase.Login;

    public OpeningDatabaseStep(OpenDatabaseWizard openDatabaseEditor, StepAfterOpeningDatabase nextStep)
    {
        this.nextStep = nextStep;
        this.openDatabaseWizard = openDatabaseEditor;
    }


    public void beginStep()
    {
        try
        {
            OpenDatabaseEditor.OpenResults openResults = openDatabaseWizard.getEditor().fillInOperators();

            if (openResults == OpenDatabaseEditor.OpenResults.UpgradeRequired)
            {
                // Trend information is built from the selected system's name and the product base
                // directory, then stored on the editor. There, shouldShowTrendUpgradeWarning and
                // TrendUpgradeWarningStep can read it.
                RemainingTrendInformationFactory remainingTrendInformationFactory = new RemainingTrendInformationFactoryImpl(openDatabaseWizard.getEditor().getSelectedSystemsEditorField().getValue(), CJProductDirectories.getBaseDir());

                RemainingTrendInformation trendInformation = remainingTrendInformationFactory.getRemainingTrendInformation();

                openDatabaseWizard.getEditor().setTrendInformation(trendInformation);

                if (openDatabaseWizard.getEditor().shouldShowTrendUpgradeWarning())
                {
                    openDatabaseWizard.goToTrendUpgradeWarningStep();
                }
                else
                {
                    openDatabaseWizard.goToRequiresUpgradeStep();
                }
            }
            else
            {
                if (openResults == OpenDatabaseEditor.OpenResults.Failure)
                {
                    // An error getting the operators, close the wizard.
                    openDatabaseWizard.getInteraction().close();
                    // Returning stops the method so no further page is opened after the UI has
                    // closed.
                    return;
                }

                switch (nextStep)
                {
                    case PreScanForDrivers:
                        openDatabaseWizard.goToPreScanForNewDriversStep();
                        break;

                    // Login falls through to default, so any value other than PreScanForDrivers
                    // leads to the login page.
                    case Login:
                        // By default go to the login step.
                    default:
                        openDatabaseWizard.goToLoginStep();
                        break;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception is printed, reported under the title "Unexpected Error" with its
            // possibly null message, and ends the UI. This calls the interaction's close directly
            // rather than the wizard's close(true), so the editor's cancel does not run on this
            // path.
            e.printStackTrace();
            openDatabaseWizard.getInteraction().reportError(e.getMessage(), "Unexpected Error");
            openDatabaseWizard.getInteraction().close();
        }
    }

    @Override
    public void next()
    {
    }

    @Override
    public void previous()
    {
    }

    public void cancel()
    {
    }

    public boolean isNextEnabled()
    {
        return false;
    }

    public boolean isPreviousEnabled()
    {
        return false;
    }

    public boolean isCancelEnabled()
    {
        return false;
    }
}
