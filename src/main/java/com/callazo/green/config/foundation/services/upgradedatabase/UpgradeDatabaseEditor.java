/*
 * Upgrades an existing system and then opens it by wrapping an OpenDatabaseEditor that initialize
 * builds. performUpgrade either copies the chosen system into a new directory and upgrades the
 * copy, or upgrades the named system in place. Either way it records the system name that later
 * calls must open. fillInOperators, open and login each push that name into the wrapped editor's
 * selected-system field through resetDatabase, and return a failure result if the field rejects
 * it. So initialize and then performUpgrade must run before any of them. An inner adapter routes
 * the wrapped editor's callbacks to the caller's UpgradeDatabaseInteraction.
 */
package com.callazo.green.config.foundation.services.upgradedatabase;

import com.callazo.green.config.foundation.ConfigUserSession;
import com.callazo.green.config.foundation.DatabaseInfo;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseEditor;
import com.callazo.green.config.foundation.services.opendatabase.fields.BasicUserNameEditorField;
import com.callazo.green.config.foundation.services.opendatabase.fields.SelectedSystemEditorField;
import com.callazo.green.config.foundation.services.opendatabase.fields.UserPasswordEditorField;
import com.callazo.green.config.foundation.services.upgradedatabase.fields.UserNameEditorField;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeUtility;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;

import java.io.File;

public class UpgradeDatabaseEditor extends BasicPropertiesEditor
{
    private DatabaseLord databaseLord;
    private ConfigUserSession userSession;
    private RunMode runMode;
    private UpgradeDatabaseInteraction upgradeDatabaseInteraction;
    private OpenDatabaseEditor openDatabaseEditor;
    private DatabaseInfo dbInfo;
    /**
     * Set by performUpgrade; it is the source directory that the copy path copies from.
     */
    private File systemDirectoryToUpgrade;
    /**
     * Set by performUpgrade and read by resetDatabase before every open or login; while it is
     * null, resetDatabase throws.
     */
    private String systemToOpen;
    /**
     * Passed as the last argument of the wrapped editor's open. It is set only through the setter
     * and is separate from the DatabaseInfo default-system flag that performUpgrade uses.
     */
    private boolean makeSystemTheDefault;

    public boolean makeSystemTheDefault()
    {
        return makeSystemTheDefault;
    }

    public void setMakeSystemTheDefault(boolean makeSystemTheDefault)
    {
        this.makeSystemTheDefault = makeSystemTheDefault;
    }

    /**
     * Returns the wrapped editor's field, so it works only after initialize has created that
     * editor; the password getter below has the same precondition.
     */
    public BasicUserNameEditorField getUserNameEditorField()
    {
        return openDatabaseEditor.getUserNameEditorField();
    }

    public UserPasswordEditorField getUserPasswordEditorField()
    {
        return openDatabaseEditor.getUserPasswordEditorField();
    }

    public UpgradeDatabaseEditor(DatabaseLord databaseLord, ConfigUserSession userSession, RunMode runMode)
    {
        super(true);
        this.databaseLord = databaseLord;
        this.userSession = userSession;
        this.runMode = runMode;
    }

    public void initialize(UpgradeDatabaseInteraction upgradeDatabaseInteraction)
    {
        this.upgradeDatabaseInteraction = upgradeDatabaseInteraction;
        // The anonymous subclass puts this package's UserNameEditorField in place of the default
        // user-name field. The wrapped editor gets the delegating adapter, so its callbacks reach
        // the same interaction that was passed in here.
        openDatabaseEditor = new OpenDatabaseEditor("", databaseLord, userSession, runMode, new DelegatingOpenDatabaseInteraction(upgradeDatabaseInteraction)) {
            @Override
            protected BasicUserNameEditorField createUserNameEditorField()
            {
                return new UserNameEditorField(true);
            }
        };
        openDatabaseEditor.initialize();
    }

    /**
     * Callbacks that the wrapped open editor needs, narrowed to what the upgrade flow passes
     * through to the user.
     */
    public interface UpgradeDatabaseInteraction {
        void reportError(String errorMessage, String errorTitle);
        void displayMessage(String message);
        void reportInvalidUserNameAndOrPassword(boolean pwLoginLockout, int loginLockoutTimeoutMinutes);
        DatabaseLord.SaveResults promptUserToConfirmSave();

        boolean informUserServerPropertiesIsReadOnly();

        void informUserLanguagePacksAreMissing(String missingLanguagePacks);
    }

    /**
     * Forwards messages, errors, login failures, save prompts, the read-only notice and missing
     * language packs unchanged. It answers the no-systems and locked-database prompts with true
     * without asking. It treats any report that the database still needs an upgrade or still
     * mismatches as an internal error, because the upgrade has already run by the time the
     * database is opened.
     */
    private class DelegatingOpenDatabaseInteraction implements OpenDatabaseEditor.OpenDatabaseInteraction {
        private UpgradeDatabaseInteraction upgradeDatabaseInteraction;

        private DelegatingOpenDatabaseInteraction(UpgradeDatabaseInteraction upgradeDatabaseInteraction) {
            this.upgradeDatabaseInteraction = upgradeDatabaseInteraction;
        }

        public boolean informUserNoSystemsAreAvailable() {
            return true;
        }

        public void displayMessage(String message) {
            upgradeDatabaseInteraction.displayMessage(message);
        }

        public void informUserLanguagePacksAreMissing(String missingLanguagePacks) {
            upgradeDatabaseInteraction.informUserLanguagePacksAreMissing(missingLanguagePacks);
        }

        public void reportError(String errorMessage, String errorTitle) {
            upgradeDatabaseInteraction.reportError(errorMessage, errorTitle);
        }

        public void reportInvalidUserNameAndOrPassword(boolean pwLoginLockout, int loginLockoutTimeoutMinutes) {
            upgradeDatabaseInteraction.reportInvalidUserNameAndOrPassword(pwLoginLockout, loginLockoutTimeoutMinutes);
        }

        /**
         * Reports the error and returns false rather than offering an upgrade.
         */
        public boolean informUserDatabaseRequiresUpgrade(OpenDatabaseEditor.VersionMismatchInfo databaseRequiresUpgrade) {
            upgradeDatabaseInteraction.reportError("Internal error: Upgrade failed and cannot open database.", "Error");
            return false;
        }

        public boolean promptToOverrideLockedDatabase() {
            return true;
        }

        public void notifyDatabaseVersionMismatch(boolean isDowngrade, boolean canUpgradeInPlace, boolean isSubVersionMismatch, String versionNumber)
        {
            upgradeDatabaseInteraction.reportError("Internal Error. Upgrade failed. Still getting version mismatch.", "Error");
        }

        public DatabaseLord.SaveResults promptUserToConfirmSave() {
            return upgradeDatabaseInteraction.promptUserToConfirmSave();
        }

        public boolean informUserServerPropertiesIsReadOnly()
        {
            return upgradeDatabaseInteraction.informUserServerPropertiesIsReadOnly();
        }
    }

    public DatabaseLord getDatabaseManager() {
        return databaseLord;
    }

    public ConfigUserSession getUserSession() {
        return userSession;
    }

    public RunMode getRunMode() {
        return runMode;
    }

    public OpenDatabaseEditor.OpenResults fillInOperators()
    {
        // Re-applies the system name first, so the wrapped editor always targets the system that
        // performUpgrade recorded.
        if (!resetDatabase()) return OpenDatabaseEditor.OpenResults.Failure;
        return openDatabaseEditor.fillInOperators();
    }

	public OpenDatabaseEditor.OpenResults open()
    {
        if (!resetDatabase()) return OpenDatabaseEditor.OpenResults.Failure;
        return openDatabaseEditor.open(openDatabaseEditor.buildDBInfo(), false, makeSystemTheDefault());
    }

    /**
     * Throws when performUpgrade has not set a system name. Otherwise it sets that name on the
     * wrapped editor's field. If the field reports an error, its message goes to the interaction
     * and the method returns false, which open, fillInOperators and login turn into their own
     * failure results.
     */
    private boolean resetDatabase()
    {
        if (systemToOpen == null) throw new RuntimeException("Failed to set system to open");
        SelectedSystemEditorField systemToOpenField = openDatabaseEditor.getSelectedSystemsEditorField();
        systemToOpenField.setValue(systemToOpen);
        if (systemToOpenField.getError() != null)
        {
            upgradeDatabaseInteraction.reportError("Invalid system: " + systemToOpenField.getError().getMessage(), "Failed to open");
            return false;
        }
        return true;
    }

    public void performUpgrade(DatabaseInfo dbInfo, File systemDirectoryToUpgrade, String systemToOpen, UpgradeProgressReporter reporter,
                               DatabaseLord.DefaultSystemInteraction defaultSystemInteraction) throws Exception
    {
        this.dbInfo = dbInfo;
        this.systemDirectoryToUpgrade = systemDirectoryToUpgrade;
        this.systemToOpen = systemToOpen;
        // A non-null dbInfo selects the copy path; its system directory name names the new copy
        // that every later step works on.
        if (dbInfo != null) // i.e., we are doing an 'upgrade to new database'
        {
            // A state change is reported before the copy and again before the upgrade, so the
            // reporter sees the phases in order.
            reporter.reportStateChange(0);
            UpgradeUtility.copySystemForUpgrade(systemDirectoryToUpgrade, dbInfo.getSystemDirectoryName(), reporter);

            // Database properties are written for the copy only when connection settings were
            // gathered, that is, when the DbInfoSet is non-null.
            if (dbInfo.getDbInfoSet() != null)
            {
                DatabaseProperties.createDbProperties(dbInfo.getSystemDirectoryName(), dbInfo.getDbInfoSet());
            }
            reporter.reportStateChange(3);
            UpgradeUtility.upgradeSystemInPlace(dbInfo.getSystemDirectoryName(), userSession, reporter);
        }
        else  // we are upgrading in-place
        {
            reporter.reportStateChange(3);
            // On the in-place path, systemToOpen itself is passed as the system directory name to
            // upgrade.
            UpgradeUtility.upgradeSystemInPlace(systemToOpen, userSession, reporter);
        }
        // The default system changes only on the copy path and only when the DatabaseInfo asks for
        // it; the change goes through the supplied interaction.
        if (dbInfo != null && dbInfo.getIsDefaultSystem())
        {
            databaseLord.setDefaultSystem(dbInfo.getSystemDirectoryName(), defaultSystemInteraction);
        }

        // Reached only if no earlier step threw; an exception propagates to the caller before the
        // database mode is switched.
        CoreDatabaseServer.setDatabaseMode(CoreDatabaseServer.TOOLS_MODE);
    }

    public boolean login()
    {
        if (!resetDatabase()) return false;
        return openDatabaseEditor.login();
    }

    public void cancel()
    {
        // Cancels the wrapped editor; the wizard calls this only when it closes as cancelled.
        openDatabaseEditor.cancel();
    }


}
