/*
 * Turns a throwable into the text shown on the wizard's error page and then acts as a dead-end
 * step. The constructor picks the text by exception type: a lock message, a fixed out-of-memory
 * hint, one of four version-mismatch patterns, or the exception's own text. The UI reads that text
 * through getErrorMessage. Next and Previous are disabled and do nothing, so Cancel is the only
 * way out, and it closes the wizard as canceled. The wizard builds a new instance for each error
 * it reports.
 */
package com.callazo.green.config.foundation.services.opendatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.core.data.CoreDatabaseVersionException;
import com.callazo.green.core.data.DatabaseLockedException;

import java.text.MessageFormat;

public class OpenDatabaseErrorStep implements WizardFoundationStep
{
    /**
     * Fixed at construction; stays null only when the constructor receives a null throwable.
     */
    private String errorMessage;
    private OpenDatabaseWizard openDatabaseWizard;

    /**
     * Set up the step to display the given error.
     *
     * @param e The error or exception being reported.
     */
    public OpenDatabaseErrorStep(OpenDatabaseWizard openDatabaseEditor, Throwable e)
    {
        openDatabaseWizard = openDatabaseEditor;
        // The specific types are tested before the generic e != null branch, which would otherwise
        // take them and show their raw message instead of the prepared text.
        if (e instanceof DatabaseLockedException)
        {
            errorMessage = ConfigResource.IDS_DATABASE_LOCK_OVERRIDE_FOR_WIZARD;
        }
        else if (e instanceof OutOfMemoryError)
        {
            errorMessage = "The system needs more memory than is allowed in order to complete the process.  Increase the \"Maximum memory\" setting and try again.";
        }
        else if (e instanceof CoreDatabaseVersionException)
        {
            CoreDatabaseVersionException cdve = (CoreDatabaseVersionException) e;
            // Two flags give four patterns: whether an in-place upgrade is possible, and whether
            // only the subversion differs. Each pattern gets the exception's version number
            // through its {0} placeholder.
            if (cdve.canUpgradeInPlace())
            {
                if (cdve.isSubVersionMismatch())
                {
                    errorMessage = MessageFormat.format(ConfigResource.IDS_DATABASE_SUBVERSION_MISMATCH_CAN_AUTO_UPGRADE, cdve.getVersionNumber());
                }
                else
                {
                    errorMessage = MessageFormat.format(ConfigResource.IDS_DATABASE_VERSION_MISMATCH_CAN_AUTO_UPGRADE, cdve.getVersionNumber());
                }
            }
            else
            {
                if (cdve.isSubVersionMismatch())
                {
                    errorMessage = MessageFormat.format(ConfigResource.IDS_DATABASE_SUBVERSION_MISMATCH, cdve.getVersionNumber());
                }
                else
                {
                    errorMessage = MessageFormat.format(ConfigResource.IDS_DATABASE_VERSION_MISMATCH, cdve.getVersionNumber());
                }
            }
        }
        else if (e != null)
        {
            // Prefers the exception's message; when that is null it falls back to toString, which
            // at least includes the exception's class name.
            if (e.getMessage() != null)
                errorMessage = String.valueOf(e.getMessage());
            else
                errorMessage = e.toString();
        }
        else
            errorMessage = null;
    }

    public void beginStep()
    {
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
        // Passing true makes the wizard cancel the editor before closing the UI.
        openDatabaseWizard.close(true);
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

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
