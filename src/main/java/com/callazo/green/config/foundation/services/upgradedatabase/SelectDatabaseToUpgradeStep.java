/*
 * Wizard step where the user picks an existing system directory to upgrade and names the new
 * system the upgrade produces. Choosing a directory checks it, reads its database type from
 * db.properties, decides whether the upgrade is in place and fills in a default new name. Each
 * change is pushed to the view through StepInteraction, which must be set before any setter that
 * notifies it runs. next() checks the name, sameness, overwrite and whether an upgrade is needed,
 * in that order, and only then moves the wizard to the connection or backup step.
 */
package com.callazo.green.config.foundation.services.upgradedatabase;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.io.File;

import javax.swing.JOptionPane;

public class SelectDatabaseToUpgradeStep implements WizardFoundationStep
{
    private UpgradeDatabaseWizard wizard;
    /**
     * Stays null until a directory passes the system check, and isNextEnabled is false while it is
     * null.
     */
    private File systemDirectoryToUpgrade;
    private String newSystemName;
    private String newSystemDir;
    private boolean makeDefaultSystem;
    private boolean isMakeDefaultSystemOptionAvailable;
    /**
     * Computed from the directory's location; the checkbox field below holds the user's choice,
     * and either one makes the upgrade in place.
     */
    private boolean isInPlaceUpgrade;
    private boolean upgradeInPlaceCheckbox;
    private String databaseType;
    private StepInteraction stepInteraction;

    public SelectDatabaseToUpgradeStep(UpgradeDatabaseWizard wizard)
    {
        this.wizard = wizard;
        isInPlaceUpgrade = false;
        newSystemName = "";
        // Default parent for the new system; getNewSystemPath and next() join it with
        // newSystemName.
        newSystemDir = CJProductDirectories.getSystemsDir().getPath();

        makeDefaultSystem = false;
        upgradeInPlaceCheckbox = false;
        isMakeDefaultSystemOptionAvailable = true;
    }

    @Override
    public void beginStep()
    {

    }

    public void setInteraction(StepInteraction stepInteraction)
    {
        this.stepInteraction = stepInteraction;
    }

    public File getSystemDirectoryToUpgrade()
    {
        return systemDirectoryToUpgrade;
    }

    public boolean setSystemDirectoryToUpgrade(File systemDirectoryToUpgrade)
    {
        // A file that is not a system is rejected before any state changes.
        if(!DatabaseProperties.doesFileRepresentSystem(systemDirectoryToUpgrade))
        {
            return false;
        }

        this.systemDirectoryToUpgrade = systemDirectoryToUpgrade;
        stepInteraction.updateSystemToUpgrade(systemDirectoryToUpgrade);

        // Check for update in place warning:  in certain cases the user will not be allowed
        // to update a system in place if the system is located under a previous installation directory.
        if (checkForUpdateInPlaceWarning())
            return false;

        updateDatabaseType();
        updateIsInPlaceUpgradeFlag();

        // An in-place upgrade always reuses the directory name, e.g. ".../plant1" gives "plant1".
        // Otherwise the name is only defaulted when blank, so a name the user typed survives
        // picking another directory.
        if(isInPlaceUpgrade)
        {
            setNewSystemNameInternal(getSystemNameFromSystemDirectory());
        }

        else if(newSystemName.trim().equals(""))
        {
            setNewSystemNameInternal(getSystemNameFromSystemDirectory());
        }

        updateDefaultSystemOption();

        return true;
    }

    /**
     * On failure the view shows placeholder text while databaseType keeps its previous value,
     * which is null before the first successful read.
     */
    private void updateDatabaseType()
    {
        try
        {
            File dbpropFile = new File(systemDirectoryToUpgrade, "db.properties");
            DBInfo dbi = DatabaseProperties.getCoreDBInfo(dbpropFile);
            databaseType = dbi.getType();
            stepInteraction.updateDatabaseType(databaseType);
        }
        catch (CoreDatabaseException e)
        {
            e.printStackTrace();
            stepInteraction.updateDatabaseType("[Cannot determine type]");
        }
    }

    /**
     * Returns "" when no directory is chosen yet.
     */
    private String getSystemNameFromSystemDirectory()
    {
        if(systemDirectoryToUpgrade == null)
        {
            return "";
        }

        return systemDirectoryToUpgrade.getName();
    }

    //Update the checkbox value
    public void upgradeInPlaceCheckBoxModified(boolean value)
    {
        // If the warning fires, the checkbox has just been cleared and the in-place flag is left
        // as it was; otherwise the flag and view are recomputed with the new checkbox value.
        upgradeInPlaceCheckbox = value;

         if(!checkForUpdateInPlaceWarning())
             updateIsInPlaceUpgradeFlag();
    }

    //Check for update-in-place warning:  Notify the user if the system is in a previous installation directory
    private boolean checkForUpdateInPlaceWarning()
    {
        // Clears the checkbox both here and in the view, and returns true so callers stop their
        // update.
        if (upgradeInPlaceCheckbox && systemDirectoryToUpgrade != null && isUnderPreviousInstallDir(systemDirectoryToUpgrade))
        {
            JOptionPane.showMessageDialog(null, "'Upgrade existing system folder' cannot be used for a system under invalid or another " + ConfigResource.IDS_PRODUCT_NAME + " installation directory.", "Upgrade Error", JOptionPane.PLAIN_MESSAGE);
            upgradeInPlaceCheckbox = false;
            stepInteraction.setUpgradeInPlace(false, true);
            return true;
        }
        return false;
    }

    //Check if a directory is under a previous installation directory (location of webroot dir)
    private boolean isUnderPreviousInstallDir(File testDir)
    {
        // Walks up at most 20 levels from testDir itself. Reaching the systems directory answers
        // false, and so does reaching a root, whose name is "/" or blank. Any level before that
        // with a webroot subdirectory answers true, e.g. /opt/old/sys/plant1 with /opt/old/webroot
        // is caught at /opt/old. The comparison uses File.equals, so paths must match as written.
        File programDataDir = CJProductDirectories.getSystemsDir();
        int limit = 20;
        while (testDir != null && limit-- > 0)
        {
            // If testDir is under 'standard' location, then it's OK
            if (testDir.equals(programDataDir))
                return false;

            String name = testDir.getName();
            if ("/".equals(name) || name.isBlank())
                break;

            // If testDir has a webroot subdir, then testDir is an old installation
            if (new File(testDir, "webroot").exists())
                return true;

            testDir = testDir.getParentFile();
        }
        return false;
    }

    public String getNewSystemName()
    {
        return newSystemName;
    }

    public void setNewSystemName(String newSystemName)
    {
        // Ignored during an in-place upgrade, where the name must stay the existing directory's
        // name.
        if(!isInPlaceUpgrade)
        {
            setNewSystemNameInternal(newSystemName);
        }
    }

    public String getNewSystemPath()
    {
        return new File(newSystemDir, newSystemName).getPath();
    }

    public String getNewSystemDir()
    {
        return newSystemDir;
    }

    public void setNewSystemDir(String path)
    {
        newSystemDir = path;
    }

    public boolean canSetNewSystemName()
    {
        return !isInPlaceUpgrade;
    }

    /**
     * Internal setter for the new system name that is not blocked by an in-place upgrade.
     * The name is stored in lower case.
     */
    private void setNewSystemNameInternal(String newSystemName)
    {
        // Null is ignored. Lowercasing happens before the comparison, so "Plant" after "plant"
        // counts as no change and the view is not notified.
        if(newSystemName == null)
        {
            return;
        }

        newSystemName = newSystemName.toLowerCase();

        if(newSystemName.equals(this.newSystemName))
        {
            return;
        }

        this.newSystemName = newSystemName;
        stepInteraction.updateNextPreviousAndCancelStates();
        stepInteraction.updateNewSystemName(this.newSystemName);
     }

    public boolean makeDefaultSystem()
    {
        return makeDefaultSystem;
    }

    public void setMakeDefaultSystem(boolean makeDefaultSystem)
    {
        // Ignored while the option is unavailable.
        if(isMakeDefaultSystemOptionAvailable)
        {
            this.makeDefaultSystem = makeDefaultSystem;
        }
    }

    public boolean isMakeDefaultSystemOptionAvailable()
    {
        return isMakeDefaultSystemOptionAvailable;
    }

    private void updateIsInPlaceUpgradeFlag()
    {
        if(systemDirectoryToUpgrade == null)
        {
            return;
        }

        try
        {
            // In place means the directory's canonical parent equals the systems directory. Any
            // exception, including a directory with no parent, is treated as not in place.
            isInPlaceUpgrade = systemDirectoryToUpgrade.getParentFile().getCanonicalFile().equals(CJProductDirectories.getSystemsDir());
        }

        catch (Exception e)
        {
            e.printStackTrace();
            isInPlaceUpgrade = false;
        }

        // The view shows the checkbox ticked if either source applies and lets the user change it
        // only when the location alone did not force it. The name field is editable only when
        // neither applies.
        boolean isAutoOrManual = upgradeInPlaceCheckbox || isInPlaceUpgrade;
        stepInteraction.setUpgradeInPlace(isAutoOrManual, !isInPlaceUpgrade);
        stepInteraction.updateNewSystemNameAvailability(!isAutoOrManual);
    }

    public String getDatabaseType()
    {
        return databaseType;
    }

    @Override
    public void next()
    {
        // The default-system choice is passed to the editor before any check, so it is set even
        // when next() returns early.
        wizard.getEditor().setMakeSystemTheDefault(makeDefaultSystem);
        File systemFile = new File(newSystemDir, newSystemName);

        // Validate the new system directory name
        if (!validateSystemDirectory(systemFile.getName()))
        {
            return;
        }

        // Ensure that the systemToUpgrade != newSystem
        final boolean isAutoOrManual = upgradeInPlaceCheckbox || isInPlaceUpgrade;
        // Skipped for in-place upgrades, where target and source are meant to match; File.equals
        // compares paths, not canonical files.
        if (!isAutoOrManual && systemDirectoryToUpgrade.equals(systemFile))
        {
            JOptionPane.showMessageDialog(null, "System to Upgrade and New System cannot be the same.",
                    "Invalid system", JOptionPane.PLAIN_MESSAGE);
            return;
        }

        // If the system already exists then we need to ask the user if we should overwrite.
        if (!isAutoOrManual && systemFile.exists())
        {
            // Prompt up to tell the user that the system already exists in order to confirm.
            boolean overwrite = stepInteraction.promptUserToConfirmOverwrite(newSystemName);

            // Declining keeps the user on this step.
            if (!overwrite)
            {
                return;
            }
        }

        // Validate the system needs an upgrade
        if (!checkSystemNeedsUpgrade())
        {
            return;
        }

        if(wizard.doesRequireConnectStringAndDriver())
        {
            wizard.goToDatabaseConnectionsStep();
        }
        else
        {
            wizard.goToBackupDatabaseStep();
        }
    }

    /**
     * Both an up-to-date system and a CJException give false. Only the first shows a dialog; the
     * exception is just printed.
     */
    private boolean checkSystemNeedsUpgrade()
    {
        boolean needsUpgrade = true;

        try
        {
            needsUpgrade = UpgradeUtility.systemNeedsUpgrade(systemDirectoryToUpgrade.getPath());

            if (!needsUpgrade)
            {
                JOptionPane.showMessageDialog(null, "This system is already at the current version.  No upgrade required.",
                        "No Upgrade Required", JOptionPane.PLAIN_MESSAGE);

                needsUpgrade = false;
            }
        }
        catch (CJException e)
        {
            e.printStackTrace();
            needsUpgrade = false;
        }

        return needsUpgrade;
    }

    @Override
    public void previous()
    {

    }

    @Override
    public void cancel()
    {
        wizard.cancel();
    }

    @Override
    public boolean isNextEnabled()
    {
        // Requires a chosen directory and non-empty name and parent directory.
        return systemDirectoryToUpgrade != null && !newSystemName.equals("") && !newSystemDir.equals("");
    }

    @Override
    public boolean isPreviousEnabled()
    {
        return false;
    }

    @Override
    public boolean isCancelEnabled()
    {
        return true;
    }

    public boolean isUpgradableDirectory(File directory)
    {
        return DatabaseProperties.doesFileRepresentSystem(directory);
    }

    /**
     * Validates the name of the new system directory
     * @param name The system name to validate
     */
    private boolean validateSystemDirectory(String name)
    {
        try
        {
            CoreDatabaseServer.validateSystemDirectory(name);
            return true;
        }
        catch(CoreDatabaseException exception)
        {
            wizard.getInteraction().reportError(exception.getMessage(), "Error Validating Field");
        }

        return false;
    }

    /**
     * Returns early in the usual state, option available and unchecked. Otherwise resets to
     * available and unchecked and tells the view, so choosing a directory clears an earlier
     * default-system tick.
     */
    private void updateDefaultSystemOption()
    {
        if(isMakeDefaultSystemOptionAvailable && !makeDefaultSystem)
        {
            return;
        }

        isMakeDefaultSystemOptionAvailable = true;
        makeDefaultSystem = false;
        stepInteraction.updateDefaultSystemOption();
    }

    /**
     * View callbacks driven by this step; setUpgradeInPlace takes the checkbox value and whether
     * it can be changed.
     */
    public interface StepInteraction
    {
        void updateNextPreviousAndCancelStates();
        void updateDefaultSystemOption();
        void updateNewSystemNameAvailability(boolean canSetNewSystemName);
        void updateSystemToUpgrade(File newSystemToUpgrade);
        void updateNewSystemName(String newSystemName);
        void updateDatabaseType(String databaseType);
        boolean promptUserToConfirmOverwrite(String newSystemName);
        void setUpgradeInPlace(boolean upgradeInPlaceEnabled, boolean canSetNewSystemName);
    }
}
