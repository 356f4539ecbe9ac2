/*
 * Wizard step that warns about a long trend conversion before the backup step. It holds no state
 * and always allows Next, Previous and Cancel. Its two message getters build display text with
 * MessageFormat, one from the wizard's remaining trend sample count and one from the product
 * version. Previous goes back to the connection step or to database selection, the same choice the
 * backup step makes when this warning is skipped.
 */
package com.callazo.green.config.foundation.services.upgradedatabase;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.WizardFoundationStep;

import java.text.MessageFormat;

public class TrendUpgradeWarningStep implements WizardFoundationStep
{
    private UpgradeDatabaseWizard editor;

    public TrendUpgradeWarningStep(UpgradeDatabaseWizard editor)
    {
        this.editor = editor;
    }

    @Override
    public void beginStep()
    {

    }

    @Override
    public void next()
    {
        editor.goToBackupDatabaseStep();
    }

    @Override
    public void previous()
    {
        if(editor.doesRequireConnectStringAndDriver())
        {
            editor.goToDatabaseConnectionsStep();
        }
        else
        {
            editor.goToSelectDatabaseStep();
        }
    }

    @Override
    public void cancel()
    {
        editor.cancel();
    }

    @Override
    public boolean isNextEnabled()
    {
        return true;
    }

    @Override
    public boolean isPreviousEnabled()
    {
        return true;
    }

    @Override
    public boolean isCancelEnabled()
    {
        return true;
    }

    public String getTrendSampleWarningMessage()
    {
        // UpgradeDatabaseConnectionStep.next calls initializeRemainingTrendInformation just before
        // moving here, and this count comes from that data.
        return MessageFormat.format("This system has {0} trend samples. The chart below shows how long it will take to convert trends during this upgrade process.",
                editor.getTrendInformation().getRemainingSamples());
    }

    public String getTrendConversionUtilityDescription()
    {
        return MessageFormat.format("The Trend Conversion Utility converts a large trend database before upgrading to v{0}. You can run the utility while the system with the trend database is running.",
                CJProduct.getVersion());
    }

    public interface StepInteraction
    {
        void updateNextPreviousAndCancelStates();
    }
}
