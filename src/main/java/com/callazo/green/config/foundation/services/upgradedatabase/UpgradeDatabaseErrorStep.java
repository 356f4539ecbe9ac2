/*
 * A wizard step that turns the throwable that stopped an upgrade into a message and offers only
 * Cancel. The constructor chooses the text by type. A locked database gives a fixed resource
 * string, and running out of memory gives advice to raise the maximum memory. A version exception
 * fills one of four resource patterns with the version number; the pattern depends on whether an
 * in-place upgrade is possible and whether only the subversion differs. Any other throwable gives
 * its message, or its toString when the message is null. A null throwable leaves the message null.
 * Cancel calls the wizard's cancel, which closes the interaction.
 */
package com.callazo.green.config.foundation.services.upgradedatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.core.data.CoreDatabaseVersionException;
import com.callazo.green.core.data.DatabaseLockedException;

import java.text.MessageFormat;

public class UpgradeDatabaseErrorStep implements WizardFoundationStep
{
    private String errorMessage;
    private UpgradeDatabaseWizard editor;

    public UpgradeDatabaseErrorStep(UpgradeDatabaseWizard editor, Throwable e)
    {
        this.editor = editor;
        // The specific types are tested before the generic e != null branch; otherwise they would
        // fall into it and show their raw messages.
        if (e instanceof DatabaseLockedException)
        {
            errorMessage = ConfigResource.IDS_DATABASE_LOCK_OVERRIDE_FOR_WIZARD;
        }
        else if (e instanceof OutOfMemoryError)
        {
            errorMessage = "The system needs more memory than is allowed in order to complete the upgrade." +
                           "  Increase the \"Maximum memory\" setting and try again.";
        }
        else if (e instanceof CoreDatabaseVersionException)
        {
            CoreDatabaseVersionException cdve = (CoreDatabaseVersionException) e;
            if (cdve.canUpgradeInPlace())
            {
                if (cdve.isSubVersionMismatch())
                    errorMessage = MessageFormat.format(ConfigResource.IDS_DATABASE_SUBVERSION_MISMATCH_CAN_AUTO_UPGRADE, cdve.getVersionNumber());
                else
                    errorMessage = MessageFormat.format(ConfigResource.IDS_DATABASE_VERSION_MISMATCH_CAN_AUTO_UPGRADE, cdve.getVersionNumber());
            }
            else
            {
                if (cdve.isSubVersionMismatch())
                    errorMessage = MessageFormat.format(ConfigResource.IDS_DATABASE_SUBVERSION_MISMATCH, cdve.getVersionNumber());
                else
                    errorMessage = MessageFormat.format(ConfigResource.IDS_DATABASE_VERSION_MISMATCH, cdve.getVersionNumber());
            }
        }
        else if (e != null)
        {
            // The toString fallback still yields text when there is no message; for example, an
            // exception without a message produces at least its class name.
            if (e.getMessage() != null)
                errorMessage = String.valueOf(e.getMessage());
            else
                errorMessage = e.toString();
        }
        else
        {
            errorMessage = null;
        }
    }

    public void beginStep() {}

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void next() {}

    public void previous() {}

    /**
     * The wizard's cancel only closes the interaction; unlike close(true), it does not cancel the
     * editor.
     */
    public void cancel()
    {
        editor.cancel();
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
        return true;
    }
}
