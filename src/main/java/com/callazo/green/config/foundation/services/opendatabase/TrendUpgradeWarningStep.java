/*
 * Warning page shown before an upgrade when the editor decides the system's trend data deserves
 * it. It provides the version-mismatch text, a sample-count warning, and a description of the
 * conversion utility. Next continues to the upgrade-required page, Back returns to system
 * selection, and Cancel closes the wizard as canceled.
 */
package com.callazo.green.config.foundation.services.opendatabase;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.WizardFoundationStep;

import java.text.MessageFormat;

public class TrendUpgradeWarningStep implements WizardFoundationStep
{
    private OpenDatabaseWizard wizard;

    public TrendUpgradeWarningStep(OpenDatabaseWizard wizard)
    {
        this.wizard = wizard;
    }

    public void beginStep()
    {
    }

    @Override
    public void next()
    {
        wizard.goToRequiresUpgradeStep();
    }

    @Override
    public void previous()
    {
        wizard.goToSelectDatabaseToOpenStep();
    }

    @Override
    public void cancel()
    {
        wizard.close(true);
    }

    public boolean isNextEnabled()
    {
        return true;
    }

    public boolean isPreviousEnabled()
    {
        return true;
    }

    public boolean isCancelEnabled()
    {
        return true;
    }

    public String getVersionMismatchMessage()
    {
        // Returns null when the editor has no mismatch information, and the UI receives that null
        // unchanged.
        OpenDatabaseEditor.VersionMismatchInfo versionMismatchInfo = wizard.getEditor().getVersionMismatchInfo();

        if (versionMismatchInfo == null)
            return null;

        return versionMismatchInfo.getMessage();
    }

    public String getTrendSampleWarningMessage()
    {
        // Relies on OpeningDatabaseStep having stored trend information on the editor before this
        // page is shown. MessageFormat formats the count using locale grouping, so 1234567 shows
        // as 1,234,567 in a US locale.
        return MessageFormat.format(
            "This system has {0} trend samples. " +
            "The chart below shows how long it will take to convert trends during this upgrade process.",
            wizard.getEditor().getTrendInformation().getRemainingSamples());
    }

    public String getTrendConversionUtilityDescription()
    {
        // The current product version fills {0}.
        return MessageFormat.format("The Trend Conversion Utility converts a large trend database before upgrading to v{0}. " +
                "You can run the utility while the system with the trend database is running.",
                CJProduct.getVersion());
    }

    public interface StepInteraction
    {
        void updateNextPreviousAndCancelStates();
    }
}
