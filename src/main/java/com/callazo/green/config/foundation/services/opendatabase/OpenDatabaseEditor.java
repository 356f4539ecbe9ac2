/*
 * Runs the open-and-login flow for a configuration database. It holds editor fields for the chosen
 * system, its connection settings, the make-default flag, the user name and the password, and
 * turns their values into calls on DatabaseLord. openAndLogin opens the database, loads the
 * eligible operators into the user-name field, asks a LoginInteraction for credentials and logs
 * in, closing the database if any step fails. During an open, DatabaseLord's callbacks pass
 * through a capturing wrapper, so a version mismatch becomes a downgrade refusal, an in-place
 * upgrade followed by a second open, or an UpgradeRequired result. initialize must run before
 * anything else, because it creates every field.
 */
package com.callazo.green.config.foundation.services.opendatabase;

import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnLicense;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.config.foundation.ConfigUserSession;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.services.newdatabase.fields.ConnectionInfoEditorFields;
import com.callazo.green.config.foundation.services.newdatabase.fields.DatabaseServerEditorField;
import com.callazo.green.config.foundation.services.opendatabase.fields.BasicUserNameEditorField;
import com.callazo.green.config.foundation.services.opendatabase.fields.ChangeConnectionSettingsEditorField;
import com.callazo.green.config.foundation.services.opendatabase.fields.MakeDefaultSystemEditorField;
import com.callazo.green.config.foundation.services.opendatabase.fields.SelectedSystemEditorField;
import com.callazo.green.config.foundation.services.opendatabase.fields.UserNameEditorField;
import com.callazo.green.config.foundation.services.opendatabase.fields.UserPasswordEditorField;
import com.callazo.green.config.ui.ConnectStringStep;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.SecurityUtility;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.upgrade.RemainingTrendInformation;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeUtility;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Definitions are reloaded only when the selected system differs from the one whose definitions
 * were last loaded.
 */
public class OpenDatabaseEditor extends BasicPropertiesEditor
{
    private DatabaseLord databaseLord;
    private ConfigUserSession userSession;
    private RunMode runMode;
    /**
     * Receives user-facing callbacks directly, and also wrapped by
     * CaptureDatabaseVersionMismatchOpenDatabaseInteraction during openInternal.
     */
    private OpenDatabaseInteraction interaction;
    private SelectedSystemEditorField selectedSystemEditorField;
    private MakeDefaultSystemEditorField makeDefaultSystemEditorField;
    private BasicUserNameEditorField userNameEditorField;
    private UserPasswordEditorField userPasswordEditorField;
    private ChangeConnectionSettingsEditorField changeConnectionSettingsEditorField;
    /**
     * Set from outside and read only by shouldShowTrendUpgradeWarning and the getter; it stays
     * null until setTrendInformation is called.
     */
    private RemainingTrendInformation trendInformation;
    /**
     * Copied into selectedSystemEditorField once, during initializeEditorFields, before any
     * dependent field is initialized.
     */
    private String initialSystem;
    private ConnectionInfoEditorFields connectionInfo;
    /**
     * Reset to null at the start of every openInternal and set only by
     * handleUpgradeIssueFromOpenInternal for a non-downgrade mismatch. After a successful upgrade
     * and reopen, it is null again.
     */
    private VersionMismatchInfo versionMismatchInfo;

    /**
     * System name whose definitions were last loaded. It starts null, so the first loadDefinitions
     * call with a selected system always loads.
     */
    private String loadedDefinitionsForDatabase;
    ConfigUserSession getUserSession() { return userSession; }
    public CoreDataSession getCoreDataSession() { return databaseLord.getSession(); }
    /**
     * Written only by login(); it holds the result of the most recent login attempt.
     */
    private boolean isLoggedIn = false;

    /**
     * Combines the three DatabaseLord interaction types with the extra prompts this editor needs,
     * so one object can be handed to open, close and default-system calls alike.
     */
    public interface OpenDatabaseInteraction extends DatabaseLord.OpenDatabaseInteraction, DatabaseLord.CloseDatabaseInteraction, DatabaseLord.DefaultSystemInteraction
    {
        boolean informUserNoSystemsAreAvailable();
        void displayMessage(String message);
        void informUserLanguagePacksAreMissing(String missingLangPacksMessage);
        void reportError(String message, String title);
        void reportInvalidUserNameAndOrPassword(boolean userLockedOut, int lockOutTimeMinutes);
        boolean informUserDatabaseRequiresUpgrade(VersionMismatchInfo versionMismatchInfo);
    }

    /**
     * Returning false means the user gave no credentials; openAndLogin then closes the database
     * and returns Failure without calling login.
     */
    public interface LoginInteraction
    {
        boolean promptForUserNameAndPassword(BasicUserNameEditorField basicUserNameEditorField, UserPasswordEditorField userPasswordEditorField);
    }

    /**
     * Only stores the collaborators; no editor field exists until initialize() is called.
     */
    public OpenDatabaseEditor(String initialDatabase, DatabaseLord databaseLord, ConfigUserSession userSession, RunMode runMode, OpenDatabaseInteraction interaction)
    {
        super(true);
        this.initialSystem = initialDatabase;
        this.databaseLord = databaseLord;
        this.userSession = userSession;
        this.runMode = runMode;
        this.interaction = interaction;
    }

    public boolean initialize()
    {
        initializeEditorFields();
        return true;
    }

    /**
     * Order matters here: the change-settings field is built around the system field, the system
     * value is set before the other fields initialize, and the first updateConnectionInfo runs
     * before the observer is added, so the connection fields match the initial system from the
     * start.
     */
    private void initializeEditorFields()
    {
        selectedSystemEditorField = new SelectedSystemEditorField(true);

        makeDefaultSystemEditorField = new MakeDefaultSystemEditorField(true);
        connectionInfo = new ConnectionInfoEditorFields(true);

        userNameEditorField = createUserNameEditorField();
        userPasswordEditorField = new UserPasswordEditorField(true);

        changeConnectionSettingsEditorField = new ChangeConnectionSettingsEditorField(selectedSystemEditorField, true);

        selectedSystemEditorField.setValue(initialSystem);
        makeDefaultSystemEditorField.initialize(selectedSystemEditorField, this);
        // Server-connection validation is required only while the change-connection-settings field
        // is true, and listeners are forwarded to that field so connectionInfo reacts when it
        // toggles.
        connectionInfo.initializeForOpenDatabase(this, new DatabaseServerEditorField.NeedsDatabaseServerInformation()
        {
            @Override
            public boolean needsDatabaseServerConnectionValidation()
            {
                return changeConnectionSettingsEditorField.getValue();
            }

            @Override
            public void addNeedsDatabaseServerConnectionValidationChangeListener(EditorField.EditorFieldValueChangeObserver editorFieldValueChangeObserver)
            {
                changeConnectionSettingsEditorField.addEditorFieldValueChangeObserver(editorFieldValueChangeObserver);
            }
        });

        // Starts with no chosen operator; fillInOperators supplies the list once a database is
        // open.
        userNameEditorField.initializeFromChoice(null, this);
        userPasswordEditorField.initialize("", this);
        // Starts false, so connection validation is off until the user asks to change the
        // settings.
        changeConnectionSettingsEditorField.initialize(false, this);

        updateConnectionInfo();
        // Keeps the connection fields in step with every later change of the selected system.
        selectedSystemEditorField.addEditorFieldValueChangeObserver(() -> updateConnectionInfo());
    }

    /**
     * Overridable hook, called once from initializeEditorFields before the field is initialized; a
     * subclass may return any BasicUserNameEditorField.
     */
    protected BasicUserNameEditorField createUserNameEditorField()
    {
        return new UserNameEditorField(true, this);
    }

    public SelectedSystemEditorField getSelectedSystemsEditorField()
    {
        return selectedSystemEditorField;
    }

    public MakeDefaultSystemEditorField getMakeDefaultSystemEditorField()
    {
        return makeDefaultSystemEditorField;
    }

    public ConnectionInfoEditorFields getConnectionInfo()
    {
        return connectionInfo;
    }

    public BasicUserNameEditorField getUserNameEditorField()
    {
        return userNameEditorField;
    }

    public UserPasswordEditorField getUserPasswordEditorField()
    {
        return userPasswordEditorField;
    }

    public ChangeConnectionSettingsEditorField getChangeConnectionSettingsEditorField()
    {
        return changeConnectionSettingsEditorField;
    }

    /**
     * A null selection becomes "", so connectionInfo always receives a non-null system name.
     */
    private void updateConnectionInfo()
    {
        String value = selectedSystemEditorField.getValue();
        connectionInfo.updateConnectionSettings(Objects.requireNonNullElse(value, ""));
    }

    /**
     * Pairs the selected system name with whatever the connection fields currently hold.
     */
    public DBInfo.Set buildDBInfo()
    {
        return connectionInfo.buildDBInfo(selectedSystemEditorField.getValue());
    }

    /**
     * Operators are loaded before the prompt, so the user-name field can offer them. A declined
     * prompt and a failed login both close the database, so no half-opened database is left
     * behind.
     */
    public OpenResults openAndLogin(LoginInteraction loginInteraction)
    {
        OpenResults openResults = open();
        if (openResults != OpenResults.Success)
            return openResults;

        fillInOperators();
        if (loginInteraction.promptForUserNameAndPassword(userNameEditorField, userPasswordEditorField))
        {
            boolean loggedIn = login();
            if (loggedIn)
                return OpenResults.Success;
        }

        closeDatabase();
        return OpenResults.Failure;
    }

    /**
     * Uses the form's make-default flag and allows an in-place upgrade.
     */
    public OpenResults open()
    {
        return open(buildDBInfo(), true, makeDefaultSystemEditorField.getValue());
    }

    /**
     * Definitions are loaded only on Success; Failure and UpgradeRequired leave the previously
     * loaded definitions untouched.
     */
    public OpenResults open(DBInfo.Set dbInfoSet, boolean allowUpgrade, boolean makeDefaultSystem)
    {
        OpenResults openResults = openInternal(dbInfoSet, allowUpgrade, makeDefaultSystem);
        if (openResults == OpenResults.Success)
        {
            loadDefinitions();
        }
        return openResults;
    }

    /**
     * DatabaseLord's login callbacks are mapped onto one report: a lockout passes true with the
     * lockout minutes, and bad credentials pass false and 0.
     */
    public boolean login()
    {
        isLoggedIn = databaseLord.login(userNameEditorField.getValueOfCurrentChoice(), userPasswordEditorField.getValue(), userSession, runMode, new DatabaseLord.LoginInteraction()
        {
            public void informUserLoginAttemptsExceeded(int minutesToLockOut)
            {
                interaction.reportInvalidUserNameAndOrPassword(true, minutesToLockOut);
            }

            public void informUserInvalidUserNameAndPassword()
            {
                interaction.reportInvalidUserNameAndOrPassword(false, 0);
            }
        });

        if (isLoggedIn)
        {
            // With auditing off, the login outcome is written to standard out instead.
            if (!CoreDatabaseServer.shouldAudit())
            {
                System.out.println("Database '" + databaseLord.getDatabaseName() + "' opened. Login from user '" + userNameEditorField.getValueOfCurrentChoice() + "'.");
            }

            // Observers hear about the open only after a successful login. The following
            // loadDefinitions does nothing if open() already loaded the same system.
            databaseLord.notifyObserversDatabaseIsOpened();
            loadDefinitions();
        }
        // without auditing, login results go to standard out instead
        else if (!CoreDatabaseServer.shouldAudit())
        {
            System.out.println("Database '" + databaseLord.getDatabaseName() + "' opened. Login failed for user '" + userNameEditorField.getValueOfCurrentChoice() + "'.");
        }
        return isLoggedIn;
    }

    public boolean isLoggedIn()
    {
        return isLoggedIn;
    }


    /**
     * The boolean from DatabaseLord.closeDatabase is discarded here, unlike in fillInOperators.
     */
    public void closeDatabase()
    {
        databaseLord.closeDatabase(interaction, runMode);
    }

    /**
     * Example: after PlantA is loaded, another call for PlantA skips the reload, while switching
     * to PlantB reloads and records PlantB. The selected value must be non-null, because equals is
     * called on it.
     */
    private void loadDefinitions()
    {
        if (!selectedSystemEditorField.getValue().equals(loadedDefinitionsForDatabase))
        {
            databaseLord.getDefinitionLord().loadDefinitions();
            loadedDefinitionsForDatabase = selectedSystemEditorField.getValue();
        }
    }

    /**
     * A null system, or one whose properties lookup throws CoreDatabaseException, counts as not
     * needing connection strings; otherwise the stored database type decides.
     */
    public static boolean requiresConnectionStrings(String selectedSystem)
    {
        if (selectedSystem == null) return false;
        try
        {
            DBInfo dbInfo = DatabaseProperties.getCoreDBInfo(selectedSystem);
            return ConnectStringStep.doesRequireConnectStringAndDriver(dbInfo.getType());
        }
        catch (CoreDatabaseException e)
        {
            return false;
        }
    }

    /**
     * Passes the stored trend information, which may still be null, to UpgradeUtility.
     */
    public boolean shouldShowTrendUpgradeWarning()
    {
        return UpgradeUtility.shouldShowTrendUpgradeWarning(trendInformation);
    }

    public void setTrendInformation(RemainingTrendInformation trendInformation)
    {
        this.trendInformation = trendInformation;
    }

    public RemainingTrendInformation getTrendInformation()
    {
        return trendInformation;
    }

    /**
     * UpgradeRequired comes only from handleUpgradeIssueFromOpenInternal, when a newer version is
     * needed but no in-place upgrade ended in a successful reopen.
     */
    public enum OpenResults
    {
        Success,
        Failure,
        UpgradeRequired
    }


    /**
     * Opens through DatabaseLord, then runs the operator check, language-pack check and
     * startup-error logging, and sets the default system last. Any exception closes the database
     * and yields a generic error report and Failure.
     */
    private OpenResults openInternal(DBInfo.Set dbInfoSet, boolean allowUpgrade, boolean makeDefaultSystem)
    {
        try
        {
            String selectedSystem = selectedSystemEditorField.getValue();

            // Cleared so mismatch details from an earlier attempt cannot leak into this one.
            versionMismatchInfo = null;
            // The wrapper records a version mismatch instead of forwarding it, and forwards every
            // other callback unchanged.
            CaptureDatabaseVersionMismatchOpenDatabaseInteraction captureVersionMismatchInteraction = new CaptureDatabaseVersionMismatchOpenDatabaseInteraction(interaction);

            boolean openResults = databaseLord.openDatabase(selectedSystem, dbInfoSet, userSession, runMode, captureVersionMismatchInteraction);
            // A failed open is treated as an upgrade issue only if the wrapper saw a mismatch; any
            // other failure simply returns Failure.
            if (!openResults)
            {
                if (captureVersionMismatchInteraction.versionMismatchOccurred)
                {
                    return handleUpgradeIssueFromOpenInternal(captureVersionMismatchInteraction.isDowngrade, captureVersionMismatchInteraction.canUpgradeInPlace, captureVersionMismatchInteraction.isSubVersionMismatch, captureVersionMismatchInteraction.versionNumber, dbInfoSet, allowUpgrade, makeDefaultSystem);
                }
                else
                {
                    return OpenResults.Failure;
                }
            }

            // Warn if the CCN license does not allow this database
            if (!databaseLord.meetsCcnLicense())
                interaction.reportError("Multiple CCN Sites are not supported by your license.", "CCN License Warning");

            // These run only after a successful open. A CoreDatabaseException from
            // loadAllOperators is handled by the catch below, which closes the database.
            loadAllOperators();
            notifyAboutMissingLangPacks();
            notifyAboutInternalNonFatalStartupErrors();

            // The default system is recorded only once everything above has succeeded.
            if (makeDefaultSystem)
            {
                databaseLord.setDefaultSystem(selectedSystem, interaction);
            }
            return OpenResults.Success;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Closes whatever was partly opened before the error is reported.
            databaseLord.closeDatabase(interaction, runMode);
            interaction.reportError("Unexpected error. Failed to open database", "Error");
            return OpenResults.Failure;
        }
    }

    /**
     * openInternal reads these fields after openDatabase returns false to decide between an
     * upgrade issue and a plain failure.
     */
    private class CaptureDatabaseVersionMismatchOpenDatabaseInteraction implements OpenDatabaseInteraction
    {
        private OpenDatabaseInteraction realInteraction;
        private boolean versionMismatchOccurred;
        private boolean isDowngrade;
        private boolean canUpgradeInPlace;
        private boolean isSubVersionMismatch;
        private String versionNumber;

        public CaptureDatabaseVersionMismatchOpenDatabaseInteraction(OpenDatabaseInteraction realOpenDatabaseInteraction)
        {
            this.versionMismatchOccurred = false;
            this.isDowngrade = false;
            realInteraction = realOpenDatabaseInteraction;
        }

        @Override
        public void notifyDatabaseVersionMismatch(boolean isDowngrade, boolean canUpgradeInPlace, boolean isSubVersionMismatch, String versionNumber)
        {
            versionMismatchOccurred = true;
            this.isDowngrade = isDowngrade;
            this.canUpgradeInPlace = canUpgradeInPlace;
            this.isSubVersionMismatch = isSubVersionMismatch;
            this.versionNumber = versionNumber;
        }

        @Override
        public void reportError(String message, String title)
        {
            realInteraction.reportError(message, title);
        }

        @Override
        public boolean promptToOverrideLockedDatabase()
        {
            return realInteraction.promptToOverrideLockedDatabase();
        }

        @Override
        public DatabaseLord.SaveResults promptUserToConfirmSave()
        {
            return realInteraction.promptUserToConfirmSave();
        }

        @Override
        public boolean informUserNoSystemsAreAvailable()
        {
            return realInteraction.informUserNoSystemsAreAvailable();
        }

        @Override
        public void displayMessage(String message)
        {
            realInteraction.displayMessage(message);
        }

        @Override
        public void informUserLanguagePacksAreMissing(String missingLangPacksMessage)
        {
            realInteraction.informUserLanguagePacksAreMissing(missingLangPacksMessage);
        }

        @Override
        public void reportInvalidUserNameAndOrPassword(boolean userLockedOut, int lockOutTimeMinutes)
        {
            realInteraction.reportInvalidUserNameAndOrPassword(userLockedOut, lockOutTimeMinutes);
        }

        @Override
        public boolean informUserDatabaseRequiresUpgrade(VersionMismatchInfo versionMismatchInfo)
        {
            return realInteraction.informUserDatabaseRequiresUpgrade(versionMismatchInfo);
        }

        @Override
        public boolean informUserServerPropertiesIsReadOnly()
        {
            return realInteraction.informUserServerPropertiesIsReadOnly();
        }
    }

    /**
     * True when DatabaseLord already has the currently selected system loaded.
     */
    private boolean isRequestedDatabaseAlreadyOpen()
    {
        String selectedSystem = selectedSystemEditorField.getValue();
        return databaseLord.isDatabaseLoaded(selectedSystem);
    }

    /**
     * A downgrade shows a message and returns Failure, leaving versionMismatchInfo null. Otherwise
     * an in-place upgrade is offered only when both canUpgradeInPlace and allowUpgrade hold.
     * Example: on the reopen after an upgrade, allowUpgrade is false, so a remaining mismatch gets
     * the plain message and returns UpgradeRequired instead of upgrading again.
     */
    private OpenResults handleUpgradeIssueFromOpenInternal(boolean isDowngrade, boolean canUpgradeInPlace, boolean isSubVersionMismatch, String versionNumber,
                                                           DBInfo.Set dbInfoSet, boolean allowUpgrade, boolean makeDefaultSystem)
    {
        if (isDowngrade)
        {
            String message;
            if (isSubVersionMismatch)
                message = MessageFormat.format(ConfigResource.IDS_DATABASE_SUBVERSION_MISMATCH, versionNumber);
            else
                message = MessageFormat.format(ConfigResource.IDS_DATABASE_VERSION_MISMATCH, versionNumber);
            interaction.displayMessage(message);
            return OpenResults.Failure;
        }
        versionMismatchInfo = new VersionMismatchInfo();
        // The two flags and the sub-version flag pick one of four message resources, each
        // formatted with the database version.
        versionMismatchInfo.canUpgradeInPlace = canUpgradeInPlace && allowUpgrade;
        versionMismatchInfo.isSubVersionMismatch = isSubVersionMismatch;
        versionMismatchInfo.version = versionNumber;
        if (versionMismatchInfo.canUpgradeInPlace)
        {
            if (versionMismatchInfo.isSubVersionMismatch)
                versionMismatchInfo.message = MessageFormat.format(ConfigResource.IDS_DATABASE_SUBVERSION_MISMATCH_CAN_AUTO_UPGRADE, versionMismatchInfo.version);
            else
                versionMismatchInfo.message = MessageFormat.format(ConfigResource.IDS_DATABASE_VERSION_MISMATCH_CAN_AUTO_UPGRADE, versionMismatchInfo.version);
        }
        else
        {
            if (versionMismatchInfo.isSubVersionMismatch)
                versionMismatchInfo.message = MessageFormat.format(ConfigResource.IDS_DATABASE_SUBVERSION_MISMATCH, versionMismatchInfo.version);
            else
                versionMismatchInfo.message = MessageFormat.format(ConfigResource.IDS_DATABASE_VERSION_MISMATCH, versionMismatchInfo.version);
        }
        // The user's answer matters only when an in-place upgrade is allowed; otherwise
        // UpgradeRequired is returned whatever the answer.
        boolean shouldTryToUpgrade = interaction.informUserDatabaseRequiresUpgrade(versionMismatchInfo);
        if (shouldTryToUpgrade && versionMismatchInfo.canUpgradeInPlace)
        {
            // The silent reporter means this automatic upgrade shows no progress.
            boolean upgradeSuccessful = upgradeInternal(new SilentUpgradeProgressReporter());
            if (upgradeSuccessful)
            {
                // Reopens with allowUpgrade false, which limits the recursion to one extra level.
                // Its Success, Failure or UpgradeRequired result is returned as is.
                return openInternal(dbInfoSet, false, makeDefaultSystem);
            }
        }
        // Reached when the user declines or upgradeInternal fails; upgradeInternal has already
        // reported its own errors.
        return OpenResults.UpgradeRequired;
    }

    /**
     * An inner class whose fields are written directly by handleUpgradeIssueFromOpenInternal;
     * callers only read them through the getters.
     */
    public class VersionMismatchInfo
    {
        private String version;
        private boolean isSubVersionMismatch;
        private boolean canUpgradeInPlace;
        private String message;

        public String getVersion()
        {
            return version;
        }

        public boolean isSubVersionMismatch()
        {
            return isSubVersionMismatch;
        }

        public boolean canUpgradeInPlace()
        {
            return canUpgradeInPlace;
        }

        public String getMessage()
        {
            return message;
        }
    }

    /**
     * Every callback is empty, and hasCancelled reports false, so an upgrade driven by this
     * reporter runs to completion with no output.
     */
    public static class SilentUpgradeProgressReporter implements UpgradeProgressReporter
    {

        public void beginUpgrade(String fromVersion, String toVersion)
        {
        }

        public void endUpgrade()
        {
        }

        public void beginVersionUpgrade(boolean forDb, boolean isMinor, String fromVersion, String toVersion)
        {

        }

        public void addSteps(int numberOfSteps)
        {

        }

        public void stepComplete()
        {

        }

        public void endingOperation()
        {

        }

        public void endVersionUpgrade()
        {

        }

        public void beginImportData()
        {

        }

        public void endImportData()
        {

        }

        public void reportMessage(String msg)
        {

        }

        public void reportMessage(String msg, Color color)
        {

        }

        public void reportStateChange(int state)
        {

        }

        public void reportStateChange(String msg)
        {

        }

        public void reportProgress()
        {

        }

        public boolean hasCancelled()
        {
            return false;
        }

        public void operationHasBeenCanceled()
        {

        }
    }

    /**
     * Examines the operators of the database, fixing up the Administrator operator if needed
     * and saving any changes.
     *
     * @throws CoreDatabaseException if there was an error accessing the core database
     */
    private void loadAllOperators() throws CoreDatabaseException
    {
        // Try-with-resources closes the session even if examineOperators throws. Only
        // CoreNotFoundException is handled here; other CoreDatabaseExceptions reach openInternal's
        // catch and make the open fail.
        try (CoreDataSession session = DatabaseLord.open(userSession, 5))
        {
            try
            {
                if(SecurityUtility.examineOperators(session))
                {
                    interaction.displayMessage("Created new operator Administrator");
                    // Changes are committed to this session and then through the root session to
                    // the database, but only when something was actually modified.
                    if (session.hasModifiedNode())
                    {
                        session.commit();
                        CoreDataSession.getRootSession().commitRootToDB();
                    }

                }
            }
            catch (CoreNotFoundException e)
            {
                // The failure is logged and shown, but the open continues.
                String message = "Failed to fix up Administrator. ";
                CJProduct.logFault(message, e);
                interaction.displayMessage(message);
            }
        }
    }

    private boolean meetsCcnLicense() throws CoreDatabaseException
    {
        try (CoreDataSession session = DatabaseLord.open(userSession, 5))
        {
            // Non CCN base sites have no restrictions on databases open
            if (!ServerSettings.isUseCcn(session))
                return true;
            CcnLicense ccnLicense = CcnFactory.instance().retrieveCcnLicense();
            return ccnLicense.isDatabaseAllowed(session);
        }
    }

    /**
     * Example: with English and German active and only English installed, one line reading
     * "Language pack for German language not found." is added, and the user is informed once for
     * all missing packs.
     */
    private void notifyAboutMissingLangPacks()
    {
        List<LanguageManager.LangInfo> activeLanguages = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
        List<LanguageManager.LangInfo> installedLangPacks = CoreLanguageManager.getCoreLanguageManager().getAvailableLanguages();

        StringBuilder sb = new StringBuilder(500);
        boolean langPacksMissing = false;
        for (LanguageManager.LangInfo activeLanguage : activeLanguages)
        {
            if (!installedLangPacks.contains(activeLanguage))
            {
                langPacksMissing = true;
                sb.append("Language pack for ");

                // Language names are always rendered with an English locale, whatever language is
                // active.
                sb.append(activeLanguage.getDisplayName(CoreLanguageManager.createLocaleFromString("en")));
                sb.append(" language not found.\r\n");
            }
        }

        if (langPacksMissing)
        {
            interaction.informUserLanguagePacksAreMissing(sb.toString());
        }
    }


    private void notifyAboutInternalNonFatalStartupErrors()
    {
        // Each recorded startup error is passed to the user session's critical-error log.
        List<ErrorManager.ErrorMessage> startupErrorList = ErrorManager.getStartupErrors();
        for (ErrorManager.ErrorMessage errorMessage : startupErrorList)
        {
            userSession.logCriticalError(errorMessage.errorNum, errorMessage.detailText, true);
        }

    }

    /**
     * Opens the selected database if needed so that the operator list in the drop down is loaded
     */
    public OpenResults fillInOperators()
    {
        // The database is closed and reopened when a different system is selected or the open one
        // has modifications. If the close fails, Failure is returned. The reopen uses
        // openInternal, so it does not load definitions.
        String selectedSystem = selectedSystemEditorField.getValue();
        boolean makeDefaultSystem = makeDefaultSystemEditorField.getValue();

        if (!isRequestedDatabaseAlreadyOpen() || isCurrentDatabaseModified())
        {
            if (!databaseLord.closeDatabase(interaction, runMode))
                return OpenResults.Failure;

            OpenResults openResults = openInternal(connectionInfo.buildDBInfo(selectedSystem), true, makeDefaultSystem);
            if (openResults != OpenResults.Success)
                return openResults;
        }


        // Closed in finally, so the session is released even when reading the operators fails.
        CoreDataSession session = null;
        try
        {
            session = DatabaseLord.open(userSession);
            final List allOperators = Operator.getAllOperators(session);
            final List<Operator> operators = new ArrayList<>();
            // Only operators with LOCAL sign-in that hold functional privilege 214 are offered in
            // the user-name field.
            for (Object allOperator : allOperators)
            {
                Operator operator = (Operator)allOperator;
                if (operator.getSignInMode() == Operator.SignInMode.LOCAL && operator.hasFunctionalPrivilege(214))
                {
                    operators.add(operator);
                }
            }
            userNameEditorField.setOperators(operators);

            // When a reopen occurred above, openInternal has already set the default system, so it
            // is set a second time here.
            if (makeDefaultSystem)
            {
                databaseLord.setDefaultSystem(selectedSystem, interaction);
            }
            return OpenResults.Success;
        }
        catch (CJException e)
        {
            // Read errors are logged and give Failure, but the database stays open.
            CJProduct.logFault("Cannot read operators from the database", e);
            return OpenResults.Failure;
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    private boolean isCurrentDatabaseModified()
    {
        return databaseLord.isModified();
    }


    /**
     * Delegates directly to CoreDatabaseServer for the given database type.
     */
    public static boolean doesRequireConnectStringAndDriver(String databaseType)
    {
        return CoreDatabaseServer.isConnectStringRequired(databaseType);

    }

    /**
     * Non-null only when the last open attempt hit a non-downgrade mismatch and no successful
     * reopen followed.
     */
    public VersionMismatchInfo getVersionMismatchInfo()
    {
        return versionMismatchInfo;
    }

    /**
     * Public entry point for an upgrade with a caller-supplied reporter, for example after open
     * returned UpgradeRequired.
     */
    public boolean upgrade(UpgradeProgressReporter upgradeProgressReporter)
    {
        return upgradeInternal(upgradeProgressReporter);
    }

    /**
     * Rebuilds the connection info from the current fields, writes the database properties for the
     * selected system, upgrades in place, and then switches the server to tools mode. The result
     * is true only if every step completed; any Exception or OutOfMemoryError is reported and
     * yields false.
     */
    private boolean upgradeInternal(UpgradeProgressReporter upgradeProgressReporter)
    {
        boolean result = false;
        try
        {

            upgradeProgressReporter.reportStateChange(3);
            String selectedSystem = selectedSystemEditorField.getValue();
            DBInfo.Set dbInfoSet = getConnectionInfo().buildDBInfo(selectedSystem);
            DatabaseProperties.createDbProperties(selectedSystem, dbInfoSet);
            UpgradeUtility.upgradeSystemInPlace(selectedSystem, userSession, upgradeProgressReporter);
            // Tools mode is set only after the in-place upgrade has returned without an exception.
            CoreDatabaseServer.setDatabaseMode(CoreDatabaseServer.TOOLS_MODE);
            result = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            interaction.reportError("An unexpected error occurred during the upgrade: " + e.getMessage(), "Upgrade Error");
        }
        catch (OutOfMemoryError e)
        {
            interaction.reportError("The system needs more memory than is allowed in order to complete the upgrade.  Increase the \"Maximum memory\" setting and try again.", "Out of Memory");
        }
        return result;
    }

    /**
     * Cancelling closes the database, whatever point the open or login reached.
     */
    public void cancel()
    {
        closeDatabase();
    }
}
