package com.callazo.green.config.foundation;

import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnLicense;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.IOStreamTap;
import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.config.ui.ThreadWaiter;
import com.callazo.green.config.utility.ConfigUtility;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreDatabaseVersionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DatabaseLockedException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.core.data.SessionChangeListener;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DBType;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreSettingsManager;
import com.callazo.green.core.utility.CJAboutInfo;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * The purpose of this class is to manage opening, closing, and saving
 * the current database. Its utility methods are also used in 
 * creating a new database.
 */
final public class DatabaseLord {
    private ObserverLord<DatabaseObserver> databaseObservableOverlord = new ObserverLord<DatabaseObserver>();
    private ObserverLord<PreDatabaseObserver> preDatabaseObservableOverlord = new ObserverLord<PreDatabaseObserver>();
    private ObserverLord<DatabaseModifiedObserver> modifiedObservableOverlord = new ObserverLord<DatabaseModifiedObserver>();
    private CoreDataSession dbSession = null;
    private CoreNode theRoot = null;
    private boolean isModified = false;

    private static final CJTrace trace = new CJTrace(DatabaseLord.class);

    private DefinitionLord definitionLord;

    private boolean isUnloading = false;

    /************************************************************************
     *   The interfaces below provide methods to interact with the user
     */

    /**
     * An interface used to prompt user whether or not to ignore locked database error.
     */
    public interface OpenDatabaseInteraction extends DatabaseErrorInteraction{
        boolean promptToOverrideLockedDatabase();

        void notifyDatabaseVersionMismatch(boolean isDowngrade, boolean canUpgradeInPlace, boolean isSubVersionMismatch, String version);
    }

    public interface LoginInteraction {
        void informUserLoginAttemptsExceeded(int durationInMinutes);

        void informUserInvalidUserNameAndPassword();
    }

    public interface CloseDatabaseInteraction extends SaveInteraction {
    }

    public interface SaveInteraction extends DatabaseErrorInteraction {
        /**
         * Prompts user to choose whether or not to save database.
         * @return {@link SaveResults}
         */
        SaveResults promptUserToConfirmSave();
    }

    public interface NewDatabaseInteraction extends SaveInteraction, CloseDatabaseInteraction, DefaultSystemInteraction {
    }

    /**
     * Similar to JOptionPane. What button did you push?
     */
    public static enum SaveResults {
        Yes, No, Cancel
    }

    public static interface DefaultSystemInteraction {
        boolean informUserServerPropertiesIsReadOnly();
    }

    public static interface StatusInteraction {
        public void setStatus(String msg);

        public void setIdle();
    }

    public interface DatabaseErrorInteraction {
        public void reportError(String message, String title);
    }

    /* end interaction interfaces **********************************************/

    // ==== DatabaseObserver ================================================================
    //      ==== observe loading and unloading of database

    /**
     * An observer can observe when database is loaded or unloaded.
     */
    public interface DatabaseObserver {
        public void databaseLoaded();

        public void databaseUnloaded();

        public void databaseSaved();
    }

    /**
     * An Observer can observe when database is being unloaded.
     */
    public interface PreDatabaseObserver {
        public void databasePreUnloaded();

        public void databasePreSaved();
    }

    /**
     * An observer can observe the change in modified flag.
     */
    public interface DatabaseModifiedObserver {
        public void databaseModifiedFlagChanged(boolean newFlagValue);
    }

    public DatabaseLord() {
        definitionLord = new DefinitionLord(this);
    }

    /**
     * Returns the current database session (if any)
     * @return the session or <b>null</b> if there is none
     */
    public CoreDataSession getSession() {
        return dbSession;
    }

    /**
     * Returns the Root node of the database.
     * @return the root node
     */
    public CoreNode getRoot() {
        return theRoot;
    }

    public DefinitionLord getDefinitionLord() {
        return definitionLord;
    }

    /**
     * Returns the name of the system directory of the currently open database (if any)
     * @return the display name of the current database or an empty string
     */
    public String getDatabaseName() {
        if (CoreDatabaseServer.isDatabaseAvailable())
            return Core.getSystemDirectory().getName();
        else
            return "";
    }

    /**
     * Checks to see if a database is currently loaded.
     * @return true if there is a loaded database.
     */
    public boolean isDatabaseLoaded() {
        return dbSession != null;
    }

    /**
     * Checks to see if the database is the database from specific directory.
     * @param systemDirectoryName The directory to check.
     * @return true if the currently opened system is in that directory
     */
    public boolean isDatabaseLoaded(String systemDirectoryName) {
        File file = Core.getSystemDirectory();
        if (file == null)
            return false;
        if (systemDirectoryName == null)
            return false;

        String openedSystemPath = file.getPath();
        String systemDirPath = new File(CJProductDirectories.getSystemsDir(),systemDirectoryName).getPath();
        return systemDirectoryName.equals(openedSystemPath) || systemDirPath.equals(openedSystemPath);

    }

    /**
     * Returns true if the database is unloading.
     */
    public boolean isUnloading() {
        return isUnloading;
    }

    /**
     * @return true if the database is modified, false if it's not loaded or not modified
     */
    public boolean isModified() {
        // The session is asked as well as the flag, so changes not yet seen by the listener still
        // count as modified.
        return isModified || dbSession != null && dbSession.hasModifiedNode();
    }

    /**
     * Clears the modified flag of the database;
     */
    public void clearModifiedFlag() {
        // Observers are told only when the flag actually changes from true to false, so repeated
        // calls send no duplicate notifications.
        if (!isModified)
            return;
        isModified = false;
        modifiedObservableOverlord.notifyObservers(new ObserverLord.ObserverNotification<DatabaseModifiedObserver>() {
            public void notify(DatabaseModifiedObserver observer) {
                observer.databaseModifiedFlagChanged(false);
            }
        });
    }

    public static CoreDataSession open(ConfigUserSession userSession) throws CoreDatabaseException {
        return CoreDataSession.open(userSession);
    }

    public static CoreDataSession open(ConfigUserSession userSession, int openFlags) throws CoreDatabaseException {
        return CoreDataSession.open(userSession, openFlags);
    }

    /**
     * Opens a database using the {@link CoreDatabaseServer}, then loads the device
     * definitions and notifies the database observers.
     * @param systemName the name of the system directory. Will try and open in {@link CJProductDirectories#getSystemsDir()}
     * @param dbSet the connection settings for the database
     * @param userSession a session object
     * @param runMode the current run mode
     * @param openDatabaseInteraction used for checking for version mismatch and locked database
     * @return true if the database was opened successfully
     */
    public boolean openDatabase(String systemName, DBInfo.Set dbSet, ConfigUserSession userSession, RunMode runMode, final OpenDatabaseInteraction openDatabaseInteraction) {
        // Loading starts in the background before databaseLoaded is sent, so observers run while
        // definitions load; finishLoadingDevices then waits, and a loading failure is reported but
        // does not change the returned result.
        boolean results = openDatabaseInternal(systemName, dbSet, true, false, userSession, runMode, openDatabaseInteraction);
        if (results) {
            startLoadingDevices();
            databaseObservableOverlord.notifyObservers(new ObserverLord.ObserverNotification<DatabaseObserver>() {
                public void notify(DatabaseObserver observer) {
                    observer.databaseLoaded();
                }
            });

            finishLoadingDevices(openDatabaseInteraction);

        }
        return results;
    }

    private boolean openDatabaseInternal(final String systemName, DBInfo.Set dbSet, boolean checkVersion, boolean overrideDbLock, ConfigUserSession userSession, RunMode runMode, final OpenDatabaseInteraction openDatabaseInteraction) {
        try {
            if (runMode.isNormal()) {
                // A system that is already open is kept as it is; only a different system closes
                // the current one and opens the new one through the server.
                if (!isDatabaseLoaded(systemName)) {
                    if (!closeDatabaseInternal(runMode)) {
                        System.out.println("Failed to close database!");
                    }
                    CoreDatabaseServer.open(systemName, checkVersion, overrideDbLock, CoreDatabaseServer.TOOLS_MODE, dbSet);
                    new CJAboutInfo().writeSummary();
                }
            } else {
                // a system must be opened prior to runs in tools mode
                if (!isDatabaseLoaded(systemName))
                    return false;
            }

            initializeDatabase(userSession);

            clearModifiedFlag();

            return true;
        } catch (CoreDatabaseVersionException cdve) {
            // The database is closed before the user is told of the version mismatch, so no
            // half-opened server or session is left behind whatever the user chooses next.
            closeDatabaseInternal(runMode);
            boolean canUpgradeInPlace = cdve.canUpgradeInPlace();
            boolean isSubVersionMismatch = cdve.isSubVersionMismatch();
            boolean isDowngrade = cdve.isDowngrade();
            String versionNumber = cdve.getVersionNumber();

            openDatabaseInteraction.notifyDatabaseVersionMismatch(isDowngrade, canUpgradeInPlace, isSubVersionMismatch, versionNumber);

            return false;
        } catch (CoreDatabaseException e) {
            // The database is closed before any retry or report so a retry starts from an unloaded
            // state.
            closeDatabaseInternal(runMode);
            // Only a locked-database error offers an override, and only once: the retry passes
            // overrideDbLock as true, so a second lock error skips the prompt and is reported as
            // an error instead of recursing.
            if (e instanceof DatabaseLockedException && !overrideDbLock && openDatabaseInteraction.promptToOverrideLockedDatabase())
                return openDatabaseInternal(systemName, dbSet, checkVersion, true, userSession, runMode, openDatabaseInteraction);
            openDatabaseInteraction.reportError(e.getMessage(), "Error opening database");
        } catch (Exception e) {
            e.printStackTrace();
            closeDatabaseInternal(runMode);
            openDatabaseInteraction.reportError(e.getMessage(), "Error opening database");
        }
        return false;
    }

    private void initializeDatabase(ConfigUserSession userSession) throws CoreDatabaseException {
        // The value 5 is passed through unchanged as the open flags for the session.
        dbSession = open(userSession, 5);

        // monitor modifications
        dbSession.registerListener(new SessionChangeListener() {
            public void changedDbids(List dbids) {
                // The flag is raised only once per clean period: while isModified is already true,
                // further changes send no notification, and clearModifiedFlag is what allows the
                // next one.
                if (!isModified && (dbSession.hasModifiedNode() || CoreDataSession.getRootSession().hasUncommitedChanges())) {
                    isModified = true;
                    modifiedObservableOverlord.notifyObservers(new ObserverLord.ObserverNotification<DatabaseModifiedObserver>() {
                        public void notify(DatabaseModifiedObserver observer) {
                            observer.databaseModifiedFlagChanged(true);
                        }
                    });
                }
            }
        });
        try {
            theRoot = dbSession.getRoot();
        } catch (CoreIntegrityException e) {
            if (DatabaseLord.trace.on)
                DatabaseLord.trace.error("Can't find root node!", e);
            throw new CoreDatabaseException(e.getMessage(), e);
        }

    }

    /**
     * Logs into the current database with the given user name and password.
     * @param userName the username
     * @param password the password
     * @param userSession a session object
     * @param runMode contains information on run mode. will log to {@link AuditLog} when not
     * in normal mode
     * @param loginInteraction for callback purposes.
     * @return true if login was successful.
     */
    public boolean login(String userName, String password, ConfigUserSession userSession, RunMode runMode, LoginInteraction loginInteraction){
        Operator operator;
        try {
            // Create and return an operator from the username
            operator = Operator.getOperator(userName, password, true, true, "SiteBuilder");
            // The modified flag is cleared only when the operator lookup succeeds.
            clearModifiedFlag();
        } catch (CJException e) {
            // Error number 1021 marks too many failed login attempts; the lockout duration from
            // the password policy is passed to the user in minutes. Any other error is reported as
            // a bad user name or password.
            if (e.getErrorNumber() == 1021) // too many failed login attempts
                loginInteraction.informUserLoginAttemptsExceeded(PasswordPolicyManager.getInstance().getLockoutDuration());
            else
                loginInteraction.informUserInvalidUserNameAndPassword();
            return false;
        }

        return loginInternal(operator, userSession, runMode);

    }

    /**
     * Logs into the current database as the given operator.
     * @param operator the operator
     * @param userSession a session object
     * @param runMode contains information on run mode. will log to {@link AuditLog} when not
     * in normal mode
     * @return true if login was successful.
     */
    public boolean login(Operator operator, ConfigUserSession userSession, RunMode runMode) {
        return loginInternal(operator, userSession, runMode);

    }

    private boolean loginInternal(Operator operator, ConfigUserSession userSession, RunMode runMode){
        if (operator == null)
            return false;

        userSession.setNewOperator(operator);

        // if required open the database
        if (dbSession == null) {
            try {
                initializeDatabase(userSession);
            } catch (CoreDatabaseException e) {
                return false;
            }
        }

        // The audit log gets a login entry only when not in normal run mode.
        if (!runMode.isNormal())
            AuditLog.logComment(userSession.getOperator(), null, "Site Builder Login", "");

        return true;

    }

    private boolean loadDevices(DatabaseErrorInteraction databaseInteraction) {
        try {
            definitionLord.loadDefinitions();
            return true;
        } catch (Exception e) {
            databaseInteraction.reportError("Some devices failed to load. You may not be able to add all devices.", null);
        }
        return false;
    }

    private void startLoadingDevices(){
        definitionLord.runAsync();
    }

    private void finishLoadingDevices(DatabaseErrorInteraction errorInteraction){
        try {
            definitionLord.waitForAsync();
        } catch (Exception e) {
            errorInteraction.reportError("Some devices failed to load. You may not be able to add all devices.", null);
        }
    }

    /**
     * Prompts user to save changes to the current database and then unloads the database.
     * @param databaseInteraction to ask user to save
     * @param runMode contains information about databases
     * @return true if successfully closed or not loaded in the first place
     */
    public boolean closeDatabase(final CloseDatabaseInteraction databaseInteraction, RunMode runMode) {
        // Having nothing loaded counts as a successful close, so callers can call this without
        // checking first.
        if (!isDatabaseLoaded())
            return true;

        // save if necessary
        if (save(false, databaseInteraction) == SaveResults.Cancel)
            return false;

        // wait for device loading to complete
        ThreadWaiter wait = new ThreadWaiter(definitionLord);
        wait.waitForThreadsToEnd();

        return closeDatabaseInternal(runMode);
    }

    private boolean closeDatabaseInternal(RunMode runMode){

        // handle null database
        if (!isDatabaseLoaded()){
            // With no session of our own, the server may still hold an open database, for example
            // after a failed open, so it is closed here.
            if (CoreDatabaseServer.isDatabaseAvailable())
                CoreDatabaseServer.close();
            return true;
        }

        // if run in tools mode,
        // do not close database.
        // wait for another run in normal mode or for program to exit
        if (!runMode.isNormal()) {
            return false;
        }

        // The name and user are read before the session is closed, because both come from the open
        // database and are needed for the closing message.
        final String databaseName = getDatabaseName();
        final String user = dbSession.getUserSession().getDisplayName();

        // isUnloading stays true from the pre-unload notice until after databaseUnloaded, so
        // observers can tell an unload in progress from a normal state.
        isUnloading = true;
        preDatabaseObservableOverlord.notifyObservers(new ObserverLord.ObserverNotification<PreDatabaseObserver>() {
            public void notify(PreDatabaseObserver observer) {
                observer.databasePreUnloaded();
            }
        });
        // Definitions are unloaded and the flag cleared while the session still exists; the
        // session is then closed and nulled before the server, so isDatabaseLoaded turns false
        // before observers hear of the unload.
        DefinitionLord.unload();
        clearModifiedFlag();
        dbSession.close();
        dbSession = null;
        theRoot = null;
        CoreDatabaseServer.close();
        databaseObservableOverlord.notifyObservers(new ObserverLord.ObserverNotification<DatabaseObserver>() {
            public void notify(DatabaseObserver observer) {
                observer.databaseUnloaded();
            }
        });
        isUnloading = false;

        if (!CoreDatabaseServer.shouldAudit()){
            System.out.println("Database '" + databaseName + "' closed. Logout from user '" + user + "'.");
            IOStreamTap.getInstance().flushLogFile();
        }


        return true;
    }

    /**
     * Saves an open database first confirming with the user.
     * @param force if true will not ask user to confirm saving.
     * @param saveInteraction prompts user to confirm save and reports error if needed
     * @return result of saving
     * @see {@link SaveResults}
     */
    public SaveResults save(boolean force, SaveInteraction saveInteraction) {
        // When the server commits the root implicitly, there is nothing to save and the user is
        // never asked.
        if (CoreDatabaseServer.implicitlyCommitRootToDB())
            return SaveResults.Yes;

        if (!isModified())
            return SaveResults.Yes;
        SaveResults saveResults = SaveResults.Yes;

        if (!force) {
            saveResults = saveInteraction.promptUserToConfirmSave();
        }
        if (saveResults == SaveResults.Yes) {
            // A license problem is only reported; the save still goes ahead.
            if (!meetsCcnLicense()){
                saveInteraction.reportError("Multiple CCN Sites are not supported by your license.", "CCN License Warning");
            }
            saveInternal();
        }

            
        return saveResults;
    }

    private void saveInternal(){
        final String databaseName = getDatabaseName();
        String user = getSession().getUserSession().getDisplayName();
        if (trace.general) trace.info("Begining to save database.");

        preDatabaseObservableOverlord.notifyObservers(new ObserverLord.ObserverNotification<PreDatabaseObserver>() {
            public void notify(PreDatabaseObserver observer) {
                observer.databasePreSaved();
            }
        });
        // Order matters: the session commit comes first, then the root session is written to the
        // database, then the event database. An event database failure is only traced, and the
        // save still counts as done.
        getSession().commit();   // save database chages

        CoreDataSession.getRootSession().commitRootToDB();

        try {
            CoreDatabaseServer.getEventDB().commit();
        } catch (Exception e) {
            if (trace.on)
                trace.error("Exception: ", e);
        }

        clearModifiedFlag();
        if (trace.general) trace.info("Database has been saved.");
        if (!CoreDatabaseServer.shouldAudit()){
            System.out.println("User " + user + " has saved database " + databaseName);
            IOStreamTap.getInstance().flushLogFile();
        }

        databaseObservableOverlord.notifyObservers(new ObserverLord.ObserverNotification<DatabaseObserver>() {
            public void notify(DatabaseObserver observer) {
                observer.databaseSaved();
            }
        });        
    }

    public boolean meetsCcnLicense() {
        // The license is checked only when the database uses CCN; otherwise it always passes.
        if (ServerSettings.isUseCcn(dbSession)) {
            CcnLicense ccnLicense = CcnFactory.instance().retrieveCcnLicense();
            return ccnLicense.isDatabaseAllowed(dbSession);
        }
        return true;
    }

    /**
     * Helper method to retrieve tree root node
     * @param treeType
     * @return
     */
    public CoreNode getTreeRootNode(final int treeType) {
        return SiteBuilderUtility.getTreeRootNode(getSession(), treeType);
    }

    /**
     * @param systemDirectory
     * @param closeDatabaseInteraction
     * @param runMode
     * @return true if database exists and is not empty. if any exceptions are thrown, then false
     */
    public boolean doesDatabaseExistsAndIsNotEmpty(String systemDirectory, CloseDatabaseInteraction closeDatabaseInteraction, RunMode runMode) {
        // The empty check is skipped when the directory is not a system. When it runs, it closes
        // the current database first.
        return DatabaseProperties.doesFileRepresentSystem(new File(systemDirectory)) && !isDatabaseEmpty(systemDirectory, closeDatabaseInteraction, runMode);
    }

    /**
     * Attempts to create a new database. If successful, opens the database. If that's successful, 
     * logins in as administrator. If these are successful
     * it loads all the device definitions and records the specified administrator username and password.
     * @param info
     * @param userSession
     * @param databaseInteraction
     * @param runMode
     * @return the name of the system directory which is also the database name.
     */
    public String createNewDatabase(DatabaseInfo info, ConfigUserSession userSession, final NewDatabaseInteraction databaseInteraction, RunMode runMode) {
        final String systemDirectory;
        final File XMLFile;

        // An import uses the given file; otherwise the default renewdb.xml is used. Either way a
        // missing file stops creation before anything is written.
        if (info.getIsImportingDatabase()) {
            XMLFile = new File(info.getImportFile());
        } else
            XMLFile = getDefaultRenewDbXMLFile();

        if (XMLFile == null || !XMLFile.exists()) {
            databaseInteraction.reportError("Internal Error. Unable to find necessary files to create database.", "Create Database");
            return null;
        }

        systemDirectory = info.getSystemDirectoryName();

        // All four databases share the type, login, password and system directory name, while the
        // server, port and instance are set for each one.
        DBInfo.Set dbSet = new DBInfo.Set();
        dbSet.coreDb = DatabaseProperties.createDBInfo(info.getDatabaseType(), DBType.CORE_DB, info.getServer(DBInfo.Set.DBType.Core), info.getPort(DBInfo.Set.DBType.Core), info.getInstance(DBInfo.Set.DBType.Core), systemDirectory, info.getDbLogin(), info.getDbPassword());
        dbSet.eventDb = DatabaseProperties.createDBInfo(info.getDatabaseType(), DBType.EVENT_DB, info.getServer(DBInfo.Set.DBType.Event), info.getPort(DBInfo.Set.DBType.Event), info.getInstance(DBInfo.Set.DBType.Event), systemDirectory, info.getDbLogin(), info.getDbPassword());
        dbSet.trendDb = DatabaseProperties.createDBInfo(info.getDatabaseType(), DBType.TREND_DB, info.getServer(DBInfo.Set.DBType.Trend), info.getPort(DBInfo.Set.DBType.Trend), info.getInstance(DBInfo.Set.DBType.Trend), systemDirectory, info.getDbLogin(), info.getDbPassword());
        dbSet.auditDb = DatabaseProperties.createDBInfo(info.getDatabaseType(), DBType.AUDIT_DB, info.getServer(DBInfo.Set.DBType.Audit), info.getPort(DBInfo.Set.DBType.Audit), info.getInstance(DBInfo.Set.DBType.Audit), systemDirectory, info.getDbLogin(), info.getDbPassword());


        try{
            CoreDatabaseServer.createSystem(systemDirectory, XMLFile, dbSet);
        } catch (Exception e) {
            if (trace.on)
                trace.error("Exception: ", e);
            databaseInteraction.reportError("Error: " + e.getMessage(), "Create Database");
            return null;
        }
        if (trace.general) trace.info("Database has been created.");

        // A failure to set the default system does not stop creation; its result is ignored.
        if(info.getIsDefaultSystem() ) // set default database
            setDefaultSystem(systemDirectory,databaseInteraction);

        // The error-reporting interaction turns a lock or version prompt into a plain error, so
        // opening a new database never asks the user anything and never retries.
        if (!openDatabaseInternal(systemDirectory, null, true, false, userSession, runMode, new ErrorReportingOpenDatabaseInteraction(databaseInteraction))){
            closeDatabase(databaseInteraction, runMode);
            databaseInteraction.reportError("Internal Error. Failed to open new database.", "Error opening database");
            return null;
        }

        try {
            // A newly created database is logged into as "administrator" with an empty password;
            // the administrator's chosen name and password are set only further down.
            Operator operator = Operator.getOperator("administrator", "", true, true, "SiteBuilder");
            userSession.setNewOperator(operator);
        } catch (CJException e) {
            if (DatabaseLord.trace.on)
                DatabaseLord.trace.error("Can't login as administrator! ", e);
            databaseInteraction.reportError(e.getMessage(), "Error opening database");
            return null;
        }

        // load the device definitions
        loadDevices(databaseInteraction);

        databaseObservableOverlord.notifyObservers(new ObserverLord.ObserverNotification<DatabaseObserver>() {
            public void notify(DatabaseObserver observer) {
                observer.databaseLoaded();
            }
        });            

        // The "$geo" node is expected to exist in a newly created database; its display name
        // becomes the system name.
        dbSession.getExpectedNode("$geo").setDisplayName(info .getSystemName());

        try {
            Operator.assignAdminPassword(dbSession, info.getAdministratorPassword());
            Operator.assignAdminUserName(dbSession, info.getAdministratorUserName());
        } catch (CJDataValueException e) {
            if (DatabaseLord.trace.on)
                DatabaseLord.trace.error("Exception: ", e);
            databaseInteraction.reportError("Error: " + e.getMessage(), "Create Database");
            return null;

        }


        // The save is forced with no prompt; on the error returns above, the new database stays
        // open without this save.
        saveInternal();

        return systemDirectory;
    }

    /**
     * Sets a particular system as the default system
     * @param systemDir
     * @param defaultSystemInteraction
     * @return true if system was successfully set
     */
    public boolean setDefaultSystem(final String systemDir, final DefaultSystemInteraction defaultSystemInteraction) {
        // already the default system
        String selectedSystem = CoreSettingsManager.getSelectedSystem();
        // Returns false when the system is already the default, the same as when the user cancels,
        // so false does not always mean failure.
        if (selectedSystem.equals(systemDir))
            return false;

        boolean shouldRetry = true;

        // The update is retried for as long as the user agrees after being told the server
        // properties file is read-only.
        while (shouldRetry && !ConfigUtility.updateServerProperties(systemDir)) {
            shouldRetry = defaultSystemInteraction.informUserServerPropertiesIsReadOnly();
            if (!shouldRetry)
                return false;// cancel was selected

        }
        return true;
    }

    /**
     * Returns the File to be used to creating a new database
     * @return
     */
    public File getDefaultRenewDbXMLFile() {
        return new File(CJProductDirectories.getXmlfilesDir(), "renewdb.xml");
    }

    private boolean isDatabaseEmpty(final String systemDirectory, CloseDatabaseInteraction closeDatabaseInteraction, RunMode runMode) {
        if (DatabaseLord.trace.general)  DatabaseLord.trace.info("Checking for empty database.");
        // If the current database cannot be closed (cancel, or tools mode), the target is treated
        // as empty; a lookup error also counts as empty, so doubt always gives "empty".
        if (!closeDatabase(closeDatabaseInteraction, runMode))
            return true;

        try {
            return CoreDatabaseServer.isDatabaseEmpty(systemDirectory);
        } catch (CoreDatabaseException e) {
            return true;
        }

    }

    /**
     * @return true if any BACnet Devices exist in the database
     */
    public boolean doesHaveBACnetNodes() {
        // Tree type 2 and category 256 are passed as they stand; the search stops at the first
        // child of the tree root that has a child in that category.
        Iterator iterator = getTreeRootNode(2).getChildren().iterator();
        boolean foundBACnet = false;
        while (!foundBACnet && iterator.hasNext()) {
            CoreNode node = (CoreNode) iterator.next();
            if (node.hasChildrenOfCategory(256)) {
                foundBACnet = true;
            }
        }
        return foundBACnet;
    }

    /**
     * Adds an observer to be notified when a database is loaded or unloaded.
     * @param observer to be notified
     * @param inEventQueue whether or not the method should be call in the swing thread.
     */
    public void addDatabaseObserver(DatabaseObserver observer, boolean inEventQueue) {
        databaseObservableOverlord.addObserver(observer, inEventQueue);
    }

    public void removeDatabaseObserver(DatabaseObserver observer) {
        databaseObservableOverlord.removeObserver(observer);
    }

    /**
     * Adds an observer to be notified when a database is about to be unloaded.
     * @param observer to be notified
     */
    public void addPreDatabaseObserver(PreDatabaseObserver observer) {
        // Pre-database observers are always called on the notifying thread, never queued to the
        // Swing event thread, so they run before the unload or save continues.
        preDatabaseObservableOverlord.addObserver(observer, false);
    }

    public void removePreDatabaseObserver(PreDatabaseObserver observer) {
        preDatabaseObservableOverlord.removeObserver(observer);
    }

    public void addDatabaseModifiedObserver(DatabaseModifiedObserver observer, boolean inEventQueue) {
        modifiedObservableOverlord.addObserver(observer, inEventQueue);

    }

    public void removeDatabaseModifiedObserver(DatabaseModifiedObserver observer) {
        modifiedObservableOverlord.removeObserver(observer);
    }

    public void notifyObserversDatabaseIsOpened() {
        databaseObservableOverlord.notifyObservers(new ObserverLord.ObserverNotification<DatabaseObserver>() {
            public void notify(DatabaseObserver observer) {
                observer.databaseLoaded();
            }
        });
    }

    /**
     * Adapts a plain error reporter for use while opening a newly created database: it turns down
     * every lock override and reports version problems as internal errors.
     */
    private class ErrorReportingOpenDatabaseInteraction implements OpenDatabaseInteraction {
        private DatabaseErrorInteraction databaseErrorInteraction;

        private ErrorReportingOpenDatabaseInteraction(DatabaseErrorInteraction databaseErrorInteraction) {
            this.databaseErrorInteraction = databaseErrorInteraction;
        }

        public boolean promptToOverrideLockedDatabase() {
            databaseErrorInteraction.reportError("Internal Error. Database is locked.", "Error");
            return false;
        }

        public void notifyDatabaseVersionMismatch(boolean isDowngrade, boolean canUpgradeInPlace, boolean isSubVersionMismatch, String versionNumber) {
            databaseErrorInteraction.reportError("Internal Error. Database version problem.", "Error");
        }

        public void reportError(String error, String title) {
            databaseErrorInteraction.reportError(error, title);
        }
    }
}
