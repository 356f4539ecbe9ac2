package com.callazo.installer;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.IOException;

/**
 * Runs a third-party installer (a driver or packet-capture package) from inside the product
 * installer, waits for it and checks the result through an {@link ExecuteInteraction}.
 */
public class ExecuteExternalInstaller
{
    /**
     * @param deleteAfterInstall delete the external installer once it has run
     * @param failOnError        throw UserCanceledException when the external install failed,
     *                           instead of only reporting it
     * @return whether the external product is (or is taken to be) installed
     */
    public boolean runInstall(InstallerContext context, File executable, String statusMessage, boolean deleteAfterInstall,
                              boolean failOnError, ExecuteInteraction interaction) throws UserCanceledException
    {
        // Checked for null, so a run without a progress interface only logs.
        if (context.getProgressInterface() != null)
            context.getProgressInterface().setStatusMessage(statusMessage);
        Util.logInfo(this, statusMessage + ": " + executable);

        boolean ran = false;
        // Stays -1 when the process could not start; then ran is false.
        int exitCode = -1;
        try
        {
            // The installer runs in its own folder, and its output goes to this process's console.
            Process process = new ProcessBuilder(executable.getAbsolutePath())
                    .directory(executable.getParentFile())
                    .inheritIO()
                    .start();
            exitCode = process.waitFor();
            ran = true;
            Util.logInfo(this, executable.getName() + " exited with " + exitCode);
        }
        catch (IOException e)
        {
            // A start failure is only logged; the result is decided below.
            Util.logError(this, "Cannot run " + executable + ": " + e.getMessage());
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored, and the interruption is treated as a cancel.
            Thread.currentThread().interrupt();
            throw new UserCanceledException();
        }

        // When the interaction can tell, its answer wins over the exit code, even if the installer
        // never started.
        boolean installed = interaction.canDetermineIfInstalled() ? interaction.isInstalled() : ran && exitCode == 0;
        if (!installed)
        {
            Utility.reportMessage(context, interaction.getFailureMessage());
            if (failOnError)
                throw new UserCanceledException(interaction.getFailureMessage());
        }
        // Reached only when nothing was thrown above, so with failOnError a failed installer file
        // is not deleted.
        if (deleteAfterInstall && !executable.delete())
            Util.logError(this, "Cannot delete " + executable);
        return installed;
    }

    /**
     * What the caller knows about the external product.
     */
    public interface ExecuteInteraction
    {
        /**
         * Whether isInstalled can tell (e.g. from the registry); otherwise the exit code decides.
         */
        boolean canDetermineIfInstalled();

        boolean isInstalled();

        String getFailureMessage();
    }
}
