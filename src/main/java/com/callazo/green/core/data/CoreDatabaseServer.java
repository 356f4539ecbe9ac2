package com.callazo.green.core.data;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ChannelValidationRule;
import com.callazo.green.common.Constant;
import com.callazo.green.common.DBLock;
import com.callazo.green.common.DSTCache;
import com.callazo.green.common.DSTUtility;
import com.callazo.green.common.Feature;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.ListenerList;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.PropertyFileUtils;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.database.AuditDB;
import com.callazo.green.core.database.BaseDB;
import com.callazo.green.core.database.CoreDB;
import com.callazo.green.core.database.CoreJdbcBridgeFactoryImpl;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.database.EventDB;
import com.callazo.green.core.database.JdbcBridgeFactory;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.main.CoreSettingsManager;
import com.callazo.green.core.trend.MetaDataObjectBeanFactoryImpl;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.upgrade.UpgradeException;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeUtility;
import com.callazo.green.core.utility.CJAboutInfo;
import com.callazo.green.core.xml.CoreXml;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

/**
 * Provides operations and state for access to the Core databases.
 */
public final class CoreDatabaseServer
{

    private static final CJTrace trace = new CJTrace(CoreDatabaseServer.class);

    private static final String DEV_DEFAULT_SYSTEMDIR_FILE = "dev_system_default.txt";
    private static final String GREENSYSTEM_PROPERTIES = "resources/core/database/greensystem.properties";

    // names of various (sub)directories within the systems directory
    public static final String DIR_GRAPHICS = "graphics";
    public static final String DIR_BACVIEWS = "bacviews";
    public static final String DIR_TOUCHVIEWS = "touchscreens";
    public static final String DIR_LOGIC = "logic";
    public static final String DIR_PROGRAMS = "programs";
    public static final String DIR_PROPERTIES = "properties";
    public static final String DIR_DRIVERS = "drivers";
    public static final String DIR_M68 = "m68";
    public static final String DIR_VIEWS = "views";
    public static final String DIR_LINKED_RESOURCES = "linked_resources";
    public static final String DIR_RESOURCES = "resources";
    public static final String DIR_PARAMETERS = "parameters";
    public static final String DIR_REPORTS = "reports";
    public static final String DIR_STATUS = "status";
    public static final String DIR_WEBINF = "WEB-INF";
    public static final String DIR_CERTS = "certs";
    public static final String DIR_JVM_CERT = "keystore_rootcert"; // not a directory under system, but discussing it here w/ other system dir constants makes most sense

    public static final String DERBY_DB = "Derby";
    public static final String SQLSERVEREXPRESS_DB = "SQLServerExpress";

    public static class DatabaseMode extends Constant
    {
        private DatabaseMode(String name)
        {
            super(name);
        }
    }
    public final static DatabaseMode TOOLS_MODE = new DatabaseMode("Tools Mode");
    public final static DatabaseMode SERVER_MODE = new DatabaseMode("Server Mode");
    public final static DatabaseMode UPGRADE_MODE = new DatabaseMode("Upgrade Mode");
    public final static DatabaseMode READ_ONLY_MODE = new DatabaseMode("Read-only Mode");

    private final static Object lock = new Object();
    private static CoreDB coreDB;
    private static TrendDB trendDB;
    private static EventDB eventDB;
    private static AuditDB auditDB;
    private static BaseDB[] allDBs = new BaseDB[0];
    private static DatabaseMode dbMode = TOOLS_MODE;
    private final static ListenerList<CoreDatabaseListener> databaseListeners = new ListenerList<>();
    private static int pingInterval = 3600000;

    static
    {
        PingDatabasesEvent event = new PingDatabasesEvent();
        event.registerListener();
    }

    // should never instantiate this class
    private CoreDatabaseServer() {}

    public static DatabaseMode getDatabaseMode()
    {
        return dbMode;
    }

    public static void setDatabaseMode(DatabaseMode mode)
    {
        dbMode = mode;
    }

    /**
     * All changes to data should be audited if and only if this method returns true.
     *
     * @return true if data changes should be audited
     */
    public static boolean shouldAudit()
    {
        // Auditing, implicit root commits and read-only status are all derived from the current
        // mode alone. Changing dbMode changes all three at once.
        return dbMode == SERVER_MODE;
    }

    public static boolean implicitlyCommitRootToDB()
    {
        return dbMode == SERVER_MODE;
    }

    public static boolean isReadOnly()
    {
        return dbMode == READ_ONLY_MODE;
    }

    /**
     * The database counts as available only once the root session exists. That happens after every
     * open check passes, not merely when the four databases are open.
     */
    public static boolean isDatabaseAvailable()
    {
        return RootDataSession.getSingleton() != null;
    }

    @SuppressWarnings("SameReturnValue")
    public static String getTurnkeyDatabaseType()
    {
        return DERBY_DB;
    }


    /*
    open methods
     */

    /**
     * Determines and validates the system directory given in the user settings file.
     *
     * @return system directory to open
     */
    private static String getAndCheckSystemDirectory() throws CoreDatabaseException
    {
        // try and get system directory specified by the user
        CoreSettingsManager settings = new CoreSettingsManager();
        settings.loadConfigQuietly();
        String systemDir = settings.getSystemString();
        // "<unspecified>" is a marker that validateSystemDirectory() always rejects. It is never
        // meant to be opened as a real system.
        if (systemDir.isBlank())
            systemDir =  "<unspecified>";

        // if root directory of system doesn't exist, throw
        File systemFile = DatabaseProperties.getSystemRootDir(systemDir);
        if (systemFile.exists())
        {
            validateSystemLocation(systemFile);
            validateSystemDirectory(systemFile.getName());
            return systemDir;
        }
        else if (systemDir.equals("<unspecified>"))
        {
            // no default system was specified, see if there is only one available
            File devDefault = new File(CJProductDirectories.getBaseDir(), DEV_DEFAULT_SYSTEMDIR_FILE);
            if (CJProduct.isDeveloper() && devDefault.exists())
            {
                // Try to read location from developer default system directory file.
                // If there's an exception, we'll just catch it, and do nothing.
                //noinspection EmptyCatchBlock
                try
                {
                    // The file content is used exactly as read, with no trimming, so a trailing
                    // newline makes the path miss and falls through to the scan. The
                    // developer-default path is returned without the name and location validation
                    // the other paths get.
                    systemDir = Files.readString(devDefault.toPath());
                    systemFile = DatabaseProperties.getSystemRootDir(systemDir);
                    if (systemFile.exists())
                        return systemDir; // systemDir created above
                }
                catch (IOException ignored) {}
            }

            List<String> availSystemDirs = getSystemDirs();
            if (availSystemDirs.isEmpty())
                throw new CoreDatabaseException("Please create or select a system using SiteBuilder before running Server.");
            else if (availSystemDirs.size() == 1)
            {
                String systemDirToUse = availSystemDirs.get(0);
                validateSystemDirectory(systemDirToUse);
                CoreSettingsManager.setAndSaveSystemStringQuietly(systemDirToUse);
                return systemDirToUse;
            }
            else   // multiple system directories, none identified as the default ==> this is an invalid situation
            {
                String reason = "A default system has not been specified.  Please select a valid default system.";
                if (CJProduct.isDeveloper())
                    reason += "\nDevelopers can put a default system name in " + DEV_DEFAULT_SYSTEMDIR_FILE;
                throw new DatabaseNotFoundException(reason);
            }
        }
        else
        {
            // a default system was specified, but it doesn't exist ==> this is an invalid situation
            throw new DatabaseNotFoundException("System \"" + systemFile.getAbsolutePath() + "\" does not exist.  Please select a valid default system.");
        }
    }

    /**
     * Opens databases and acquires an exclusive lock on the databases used for webserver mode.
     *
     * @throws CoreDatabaseException if a database could not be opened in the appropriate mode
     */
    public static void openForServer() throws CoreDatabaseException
    {
        openForServer(false);

        new CJAboutInfo().writeSummary();
    }

    public static void openForServerReadonly() throws CoreDatabaseException
    {
        openForServer(true);
    }

    /**
     * Holds the class lock for the whole sequence, including any auto-upgrade, reopen and empty
     * check, so no other open or close can run in between.
     */
    private static void openForServer(boolean readonly) throws CoreDatabaseException
    {
        synchronized(lock)
        {
            String systemDirectory = getAndCheckSystemDirectory();
            // The override.db.lock system property needs only to be present; its value is ignored.
            boolean overrideDbLock = System.getProperty("override.db.lock") != null;
            try
            {
                // Auto-upgrade works on the closed system directory. close() then releases what
                // the failed open left, and the system is opened again. A second version failure
                // on the reopen propagates unchanged.
                open(systemDirectory, true, overrideDbLock, readonly ? READ_ONLY_MODE : SERVER_MODE);
            }
            catch (CoreDatabaseVersionException e)
            {
                if (e.canAutoUpgrade())
                {
                    System.out.println("Core is automatically upgrading " + systemDirectory + "...");
                    try
                    {
                        UpgradeUtility.upgradeSystemInPlace(systemDirectory, new ServiceUserSession("AutoUpgrade"), new UpgradeProgressReporter()
                        {

                            public synchronized void reportMessage(String msg)
                            {
                                System.out.println("        " + msg);
                            }

                            public synchronized void reportMessage(String msg, Color color)
                            {
                                System.out.println("  ****  " + msg);
                            }

                            public void beginUpgrade(String fromVersion, String toVersion)
                            {
                                // no-op
                            }

                            public void endUpgrade()
                            {
                                // no-op
                            }

                            private boolean dbVersionMsgPrinted = false;
                            private boolean systemVersionMsgPrinted = false;

                            public synchronized void beginVersionUpgrade(boolean forDb, boolean isMinor, String fromVersion, String toVersion)
                            {
                                if ((forDb && !dbVersionMsgPrinted) || (!forDb && !systemVersionMsgPrinted))
                                {
                                    System.out.println("    Processing minor " + (forDb ? "database" : "system") + " tasks");
                                    if (forDb)
                                        dbVersionMsgPrinted = true;
                                    else
                                        systemVersionMsgPrinted = true;
                                }
                            }

                            public void endVersionUpgrade()
                            {
                                // no-op
                            }

                            public void beginImportData()
                            {
                                // no-op
                            }

                            public void endImportData()
                            {
                                // no-op
                            }

                            public void addSteps(int numSteps)
                            {
                                // no-op
                            }

                            public void stepComplete()
                            {
                                // no op
                            }

                            public void endingOperation()
                            {
                                // no op
                            }

                            public void reportStateChange(int state)
                            {
                                // no-op
                            }

                            public void reportStateChange(String str)
                            {
                                // no-op
                            }

                            public void reportProgress()
                            {
                                // no-op
                            }

                            public boolean hasCancelled()
                            {
                                return false;
                            }

                            public void operationHasBeenCanceled()
                            {
                                // no-op
                            }
                        });
                    }
                    catch (UpgradeException e1)
                    {
                        throw new CoreDatabaseException("Error auto-upgrading " + systemDirectory + " during open.  Reason: " + e1.getMessage(), e1);
                    }

                    close();
                    System.out.println("    Automatic upgrade complete, continuing with launch of Core.");
                    open(systemDirectory, true, overrideDbLock, readonly ? READ_ONLY_MODE : SERVER_MODE);
                }
                else if (e.canUpgrade())
                {
                    throw new CoreDatabaseException(systemDirectory + " must be upgraded using SiteBuilder before it can be opened in " + CJProduct.getDistProductName() + ".");
                }
                else
                {
                    String msg;
                    // A subversion mismatch means the database is from a newer release of the same
                    // product. Any other case reports the database's own version number.
                    if (e.isSubVersionMismatch())
                    {
                        msg = "This database is from a newer release of " + CJProduct.getDistProductNameWithVer() + " and cannot be opened.";
                    }
                    else
                    {
                        msg = "This database is from version " + e.getVersionNumber() + " of " + CJProduct.getDistProductName() + " and cannot be opened.";
                    }
                    throw new CoreDatabaseException(msg, e);
                }
            }

            // Empty databases shouldn't be opened
            if (getCoreDB().isDatabaseEmpty())
            {
                close();
                throw new CoreDatabaseException(systemDirectory + " is empty.  Please load default data before starting Core");
            }
        }
    }

    /**
     * Open the system in the given mode.  If a DBInfo set is given, the system's database properties are written from it.
     *
     * @param systemDirectory the system directory to open
     * @param existingDatabase true if the database already exists
     * @param overrideDbLock true if the database lock should be overridden
     * @param mode the mode in which to open the database
     * @param dbSet the DBInfo set from which to open this database
     * @throws CoreDatabaseException if something goes wrong opening the database
     */
    public static void open(String systemDirectory, boolean existingDatabase, boolean overrideDbLock, DatabaseMode mode, DBInfo.Set dbSet) throws CoreDatabaseException
    {
        synchronized(lock)
        {
            openInternal(systemDirectory, existingDatabase, overrideDbLock, mode, dbSet);
            if (dbSet != null)
                DatabaseProperties.createDbProperties(systemDirectory, dbSet);
        }
    }

    /**
     * Opens the system with a null DB info set, so the DB info set stored for the system directory is used.
     *
     * @throws CoreDatabaseException if something goes wrong
     */
    public static void open(String systemDirectory, boolean existingDatabase, boolean overrideDbLock, DatabaseMode mode)throws CoreDatabaseException
    {
        synchronized(lock)
        {
            open(systemDirectory, existingDatabase, overrideDbLock, mode, null);
        }
    }


    /**
     * Open a database for the specified system directory.
     *
     * @param systemDirectory The System subdirectory from which the DB connect settings should be retrieved for connecting to the DB
     * @param existingDatabase true if the database already exists
     * @param overrideDbLock true if the database lock should be overridden
     * @param mode database mode
     * @param dbSet the DBInfo set object from which to open the relevant DBs
     */
    private static void openInternal(String systemDirectory, boolean existingDatabase, boolean overrideDbLock, DatabaseMode mode, DBInfo.Set dbSet) throws CoreDatabaseException
    {
        if (isDatabaseAvailable())
            throw new CoreDatabaseException("Can't open database more than once.");

        File systemDir = DatabaseProperties.getSystemRootDir(systemDirectory);
        validateSystemLocation(systemDir);
        validateSystemDirectory(systemDir.getName());

        boolean readonly = mode == CoreDatabaseServer.READ_ONLY_MODE;
        boolean resettingLocks = false;

        try
        {
            Core.setSystemDirectory(systemDir);
            Core.loadSystemProperties(systemDir);

            // The ping interval is re-read from system properties on each open. Otherwise the
            // previous value, initially one hour, is kept.
            pingInterval = CJProduct.getIntProperty("database.ping.interval", pingInterval);

            if (dbSet == null)
                dbSet = DatabaseProperties.getDBInfoSet(systemDirectory);

            DatabaseProperties.checkIfRestricted(dbSet.coreDb.getType());

            // open all four databases
            allDBs = new BaseDB[4];
            allDBs[0] = coreDB = openCoreDB(dbSet.coreDb, readonly);
            allDBs[1] = trendDB = openTrendDB(dbSet.trendDb, readonly);
            allDBs[2] = eventDB = openEventDB(dbSet.eventDb, readonly);
            allDBs[3] = auditDB = openAuditDB(dbSet.auditDb, readonly);

            // New databases skip the product, channel and version checks because they have nothing
            // stamped yet. An upgrade still checks the product strictly.
            if (existingDatabase || mode == UPGRADE_MODE)
            {
                // for Upgrade, Core must match the CoreProduct
                // otherwise products listed in OpenDbForProducts are also allowed
                checkDbProduct(mode == UPGRADE_MODE);
            }

            if (existingDatabase)
            {
                checkProductChannel();

                checkDbVersion();

                // verify the DBs at this point
                for (BaseDB db : allDBs)
                {
                    try
                    {
                        db.verify();
                    }
                    catch (DatabaseException e)
                    {
                        // Only the developer override repairs a database that fails verification.
                        // In read-only mode the failure is then ignored without any upgrade;
                        // without the override it aborts the open.
                        if (CJProduct.isDeveloperIgnoreOverride())
                        {
                            if (!readonly)
                            {
                                db.upgradeDatabase();
                                db.verify();
                            }
                        }
                        else
                            throw e;
                    }
                }

                // lock the DBs
                boolean dbLockDisabled = CJProduct.getBooleanProperty("disable.db.lock", false);
                // Locks are taken only after every database has verified, so a failed verify never
                // leaves stale locks. Read-only opens and the disable.db.lock property skip
                // locking altogether.
                if (!dbLockDisabled && (mode != READ_ONLY_MODE))
                {
                    for (BaseDB db : allDBs)
                    {
                        resettingLocks |= acquireLock(db, systemDir.getName(), overrideDbLock);
                    }
                }
            }

            // The mode is set before the root session is initialized, so code run during
            // initialization sees the new mode, for example through shouldAudit().
            dbMode = mode;

            RootDataSession.initialize();
            
            invokeCustomInitializers();

            // Must be called after RootDataSession has been initialized
            CoreLanguageManager.getCoreLanguageManager().init();

            PasswordPolicyManager.resetPasswordPolicy();
        }
        catch (DatabaseException e)
        {
            closeInternalQuiet();
            throw new CoreDatabaseException(e.getMessage(), e);
        }
        catch (CoreDatabaseException e)
        {
            closeInternalQuiet();
            throw e;
        }
        catch (CJException e)
        {
            closeInternalQuiet();
            throw new CoreDatabaseException(e.getMessage(), e);
        }

        // The steps below run outside the try block, so a failure here leaves the databases open
        // and is not converted into a CoreDatabaseException.
        fireDatabaseOpen();

        DbNodeData.resetInternCache();

        startPreloadThread();

        if (existingDatabase)
        {
            AuditLog.start();

            // resettingLocks is true only when an existing lock was overridden. The message is
            // audited in server mode and printed to the console otherwise.
            if (resettingLocks)
            {
                if (shouldAudit())
                    AuditLog.logComment(null, null, "Resetting database \"" + Core.getSystemDirectory().getName() + "\" locks after abnormal shutdown", "");
                else
                    System.out.println("Resetting database \"" + Core.getSystemDirectory().getName() + "\" locks after abnormal shutdown");
            }

            if (!readonly)
                updateHistoryIfNeeded();

            AuditLog.logComment(null, null, "Database \"" + Core.getSystemDirectory().getName() + "\" opened", "");

            // report active languages whose language pack is not installed
            List<LanguageManager.LangInfo> activeLanguages = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
            List<LanguageManager.LangInfo> installedLangPacks = CoreLanguageManager.getCoreLanguageManager().getAvailableLanguages();

            for (LanguageManager.LangInfo langInfo : activeLanguages)
            {
                if(!installedLangPacks.contains(langInfo))
                {
                    System.out.println("Language pack for " + langInfo.getDisplayName(CoreLanguageManager.getSystemLocale()) + " language not found.");
                }
            }
        }
    }

    private static void invokeCustomInitializers() throws CJException {
        // Inform other packages that database is now available.
        try {
            Core.invokeViaReflection("com.callazo.green.ccn.init.CcnInitializer", "initialize");
            Core.invokeViaReflection("com.callazo.green.report.init.ReportInitializer", "initialize");
        }
        catch(Exception e)
        {
            CJProduct.logFault("FATAL ERROR - Fatal error while initializing database.", e);
            throw new CJException(e.getMessage(), e);
        }
    }

    private static void updateHistoryIfNeeded() {
        try
        {
            // insert an open entry for every new build as necessary
            String curBuild = CJProduct.getBuildVersion();
            Date curDate = new Date();
            CoreDB.HistoryEntry entry = coreDB.selectLastHistoryEntry();
            // A history row is written only when the build changed and the clock is later than the
            // last entry, or when the table has no entry yet. Reopening with the same build adds
            // nothing.
            if ((entry == null) || (curDate.after(entry.date) && !curBuild.equals(entry.build)))
            {
                coreDB.insertHistoryEntry("Open Database", "Database opened with new build.");
            }
        }
        catch (DatabaseException e)
        {
            if (trace.on)
            {
                trace.error("Exception updating history table: ", e);
            }
        }
    }

    /**
     * This method is invoked by ZTest classes to reinitialize the RootDataSession
     * without closing and reopening the databases first.
     *
     * This method should NOT be normally used in Core code.
     *
     * @param force if true, always reinitializes the root session.  Otherwise only
     * reinitializes if root session has uncommitted changes.
     */
    public static void ztest_reinit(boolean force)
    {
        RootDataSession rootSession = RootDataSession.getSingleton();
        if (rootSession != null)
        {
            if (!force && !rootSession.hasUncommitedChanges())
                return;
            fireDatabaseClose();
            CoreLanguageManager.getCoreLanguageManager().uninit();
        }
        RootDataSession.ztest_reinitialize();
        CoreLanguageManager.getCoreLanguageManager().init();
        fireDatabaseOpen();
        // don't reinitialize the DbNodeData intern cache
    }

    /**
     * Loads common nodes in the background at minimum priority. It runs only in server or tools
     * mode with a non-empty database, and waits up to 120000 ms (2 minutes) for the app to reach
     * RUNNING first. A ZombieException, which means the session went away during preload, is
     * ignored silently.
     */
    private static void startPreloadThread()
    {
        if ((dbMode != SERVER_MODE) && (dbMode != TOOLS_MODE))
            return;

        if (coreDB.isDatabaseEmpty())
            return;

        final CoreDataSession rootSession = CoreDataSession.getRootSession();
        Thread initThread = new Thread("Database Preloading Thread")
        {
            public void run()
            {
                try
                {
                    CoreApp.getStateObservable().waitForValue(CoreApp.State.RUNNING, 120000L);

                    LinkTable.init();

                    rootSession.getExpectedNode("/trees/config/privileges/privilegelist").getChildren();

                    if (CJProduct.doesBACnetProtocol())
                    {
                        rootSession.getExpectedNode("/defs/bacnet/ashrae").getChildren();
                    }
                    if (CJProduct.doesCMnetProtocol())
                        rootSession.getExpectedNode("/defs/cmnet").getChildren();
                    if (CJProduct.doesCcnProtocol())
                        rootSession.getExpectedNode("/defs/ccn").getChildren();
                    rootSession.getExpectedNode("/defs/cbs").getChildren();
                }
                catch (CoreDataSession.ZombieException ignored)
                {
                }
                catch (Exception e)
                {
                    CJProduct.logFault("Unexpected exception during database preload", e);
                }
            }
        };

        initThread.setPriority(Thread.MIN_PRIORITY);
        initThread.start();
    }

    /**
     * Attempts to acquire a lock on the given database.  If the database is already locked and
     * <tt>overrideDbLock</tt> is false, a {@link DatabaseLockedException DatabaseLockedException} will be thrown.
     * Otherwise an existing lock is removed before the new lock is taken.
     *
     * @param baseDB       the database on which to acquire a lock
     * @param systemId     the current system id
     * @param overrideDbLock true if any DB lock found should be overridden
     * @return true if an existing lock was reset, false if there was no lock on the DB
     * @throws DatabaseLockedException if a lock exists and is not overridden
     * @throws DatabaseException       if there was an error locking the database
     */
    private static boolean acquireLock(BaseDB baseDB, String systemId, boolean overrideDbLock) throws DatabaseLockedException, DatabaseException
    {
        boolean resetLock = false;
        if (baseDB.isLocked())
        {
            if (!overrideDbLock)
            {
                // already locked and overrideDbLock hasn't been set
                DBLock lock = baseDB.getLock();
                if (trace.on)
                    trace.error("Database already locked by " + lock);
                // The lock holder's run mode, system id and lock time are passed on so the caller
                // can report who holds the database.
                throw new DatabaseLockedException(lock.getRunmode(), lock.getSystemId(), new Date(lock.getLockTime()));
            }
            baseDB.unlock(true);
            resetLock = true;
        }
        String runmode = CoreApp.isInDesignMode() ? "DESIGN" : "WEBSERVER";
        baseDB.lock(runmode, systemId);
        return resetLock;
    }


    /**
     * Create a new system with the default XML instructions for creating the database
     *
     * @param systemName the name of the new system to create
     * @param dbSet the database connection settings associated to this system
     * @throws CoreDatabaseException if the system could not be created
     */
    public static void createSystem(String systemName, DBInfo.Set dbSet) throws CoreDatabaseException
    {
        createSystem(systemName, new File(CJProductDirectories.getXmlfilesDir(), "renewdb.xml"), true, dbSet, null);
    }


    /**
     * Create a new system using the XMLFile as a basis for the database.
     *
     * @param systemName the name of the new system to create
     * @param XMLFile the XML file from which to create the system's initial database
     * @param dbSet the database connection settings associated to this system
     * @throws CoreDatabaseException if the system could not be created
     */
    public static void createSystem(String systemName, File XMLFile, DBInfo.Set dbSet) throws CoreDatabaseException
    {
        createSystem(systemName, XMLFile, true, dbSet);
    }

    public static void createSystem(String systemName, File XMLFile, boolean withVersion, DBInfo.Set dbSet) throws CoreDatabaseException
    {
        createSystem(systemName, XMLFile, withVersion, dbSet, null);
    }

    /**
     * Create a new system from an XML file.
     *
     * @param systemName The name to use for the new system
     * @param XMLFile the XML file from which to create the new system's database
     * @param withVersion true if the database is to be initialized with the current version number
     * @param dbSet the DBInfo set object that configures what the database connection will be
     * @param feedback progress feedback given to UI, if applicable
     */
    public static void createSystem(String systemName, File XMLFile, boolean withVersion, DBInfo.Set dbSet, LongOperationInteractionInterface feedback) throws CoreDatabaseException
    {
        // The feedback declares three steps: database creation, XML load, and finishing.
        // Cancelling before any work returns before anything is created. A later cancel returns
        // through the finally block, which closes the system but does not roll back what was
        // already created.
        if (feedback != null) {
            if (feedback.hasCancelled()) {
                feedback.operationHasBeenCanceled();
                return;
            }
            feedback.addSteps(3);
        }

        boolean brandNewSystem = true;
        File systemRoot = DatabaseProperties.getSystemRootDir(systemName);
        validateSystemLocation(systemRoot);
        // mkdir() failing means the directory already existed. Such a directory is never deleted
        // by the rollback below, so only a brand-new system is removed on failure.
        if (!systemRoot.mkdirs())
        {
            brandNewSystem = false;
            if (trace.detail) trace.info("System directory already exists.");
        }

        // Make sure that all DB infos know what system they're gonna be in...
        dbSet.coreDb.setSystemDir(systemName);
        dbSet.eventDb.setSystemDir(systemName);
        dbSet.trendDb.setSystemDir(systemName);
        dbSet.auditDb.setSystemDir(systemName);
        // Create the properties file with the db set info
        DatabaseProperties.createDbProperties(systemName, dbSet);

        // Now we re-retrieve the root dir
        File systemDir = DatabaseProperties.getSystemRootDir(systemName);
        validateSystemLocation(systemDir);
        Core.setSystemDirectory(systemDir);

        if (trace.general)  trace.info("Creating databases");
        try
        {
            JdbcBridgeFactory jdbcBridgeFactory = new CoreJdbcBridgeFactoryImpl();
            new CoreDB(jdbcBridgeFactory).create(dbSet.coreDb);
            new EventDB(jdbcBridgeFactory).create(dbSet.eventDb);
            new TrendDB(dbSet.trendDb, jdbcBridgeFactory, new MetaDataObjectBeanFactoryImpl()).create(dbSet.trendDb);
            new AuditDB(jdbcBridgeFactory).create(dbSet.auditDb);
        }
        catch (DatabaseException e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }

        // The new databases are opened in tools mode with the lock override set. An exception here
        // propagates before the try block, so it neither rolls back the directory nor closes
        // anything.
        openInternal(systemName, false, true, TOOLS_MODE, dbSet);

        if (feedback != null) {
            if (feedback.hasCancelled()) {
                feedback.operationHasBeenCanceled();
                close();
                return;
            }
            feedback.stepComplete();
        }

        try
        {
            CoreXml.readXMLAlternateRoot(new File(CJProductDirectories.getXmlfilesDir(), "structure.xml"), null, null);
            if (XMLFile != null)
            {
                CoreXml.readXML(XMLFile, null);
                // The family- and product-specific extras are applied only on top of the default
                // renewdb.xml. The more specific renewdb_<family><product>.xml wins over
                // renewdb_<family>.xml, and at most one of them is loaded.
                if (XMLFile.getName().equals("renewdb.xml"))
                {
                    // once the default database has been loaded, also load
                    // renewdb_<family><product>.xml if it exists, otherwise renewdb_<family>.xml if it exists
                    String familyKey = CJProduct.getFamilyKey().toLowerCase();
                    String productKey = CJProduct.getKey().toLowerCase();
                    File familyRenewdbFile = new File(CJProductDirectories.getXmlfilesDir(), "renewdb_" + familyKey + ".xml");
                    File familyProductRenewdbFile = new File(CJProductDirectories.getXmlfilesDir(), "renewdb_" + familyKey + productKey + ".xml");

                    if (familyProductRenewdbFile.exists())
                        CoreXml.readXML(familyProductRenewdbFile, null);
                    else if (familyRenewdbFile.exists())
                        CoreXml.readXML(familyRenewdbFile, null);
                }
            }

            if (feedback != null) {
                if (feedback.hasCancelled()) {
                    feedback.operationHasBeenCanceled();
                    return;
                }
                feedback.stepComplete();
            }

            setDefaultDSTentries();
            // DST entries are written and the root session committed before the directories and
            // history entry. The system is stamped last, so a failure before then leaves it
            // without a valid version.
            CoreDataSession.getRootSession().commitRootToDB();
            createSystemDirectoriesHelper(systemName, true);
            boolean fromXML = XMLFile != null && !XMLFile.getName().equals("renewdb.xml");
            insertHistoryEntry("Create New", "New system \"" + systemName + "\" created"
                    + (fromXML ? " from " + XMLFile.getAbsolutePath() : ".")
                    + "  Core connect string: " + dbSet.coreDb.getConnStr()
                    + ", Event connect string: " + dbSet.eventDb.getConnStr()
                    + ", Trend connect string: " + dbSet.trendDb.getConnStr()
                    + ", Audit connect string: " + dbSet.auditDb.getConnStr());

            // either stamp the current version, product and family, or mark the version as invalid
            if (withVersion)
            {
                setCurrentDbVersionAndProduct();
                setCurrentProductFamily();
            }
            else {
                setInvalidDbVersion();
            }

            if (feedback != null)
                feedback.stepComplete();
        }
        catch (Exception e)
        {
            if (trace.on)  trace.error("Exception: ", e);
            if (brandNewSystem)
                rollbackNewSystem(systemRoot);
            throw new CoreDatabaseException(e.getMessage(), e);
        }
        finally
        {
            close();
            if (feedback != null)
                feedback.endingOperation();
        }
    }

    private static void rollbackNewSystem(File systemDirectory)
    {
        CJFileUtils.deleteDirectory(systemDirectory);
    }

    /**
     * Create any necessary subdirectories for the system directory.  If the directories already exist, this method
     * has no effect for those directories.
     *
     * @param systemDirectory system directory in which to create system directories
     */
    public static void createSystemDirectories(String systemDirectory)
    {
        createSystemDirectoriesHelper(systemDirectory, false);
    }


    private static void createSystemDirectoriesHelper(String systemDirectory, boolean isNewSystem)
    {
        File systemRoot = DatabaseProperties.getSystemRootDir(systemDirectory);
        File logicDirectory = new File(systemRoot, DIR_LOGIC);
        File programsDirectory = new File(systemRoot, DIR_PROGRAMS);
        File propertiesDirectory = new File(systemRoot, DIR_PROPERTIES);
        File driversDirectory = new File(systemRoot, DIR_DRIVERS);
        File resourcesDirectory = new File(systemRoot, DIR_RESOURCES);
        File parametersDirectory = new File(systemRoot, DIR_PARAMETERS);
        File statusDirectory = new File(systemRoot, DIR_STATUS);
        File reportsDirectory = new File(systemRoot, DIR_REPORTS);
        File webinfDirectory = new File(systemRoot, DIR_WEBINF);
        File viewsDirectory = new File(systemRoot, DIR_VIEWS);
        File linkedResourcesDirectory = new File(systemRoot, DIR_LINKED_RESOURCES);
        File certsDirectory = new File(systemRoot, DIR_CERTS);

        programsDirectory.mkdirs();
        driversDirectory.mkdirs();
        resourcesDirectory.mkdirs();
        reportsDirectory.mkdirs();
        viewsDirectory.mkdirs();
        linkedResourcesDirectory.mkdirs();

        // copy greensystem.properties into the system directory as system.properties, keeping any existing values
        try
        {
            File destProperties = new File(systemRoot, "system.properties");
            Properties oldProps = null;
            // Existing system.properties values survive: they are read, the file is replaced with
            // a fresh copy of greensystem.properties, and then the old values are written back
            // over the copy. If the old file cannot be read, only the fresh defaults remain.
            if (destProperties.exists())
            {
                InputStream propIs = null;
                try
                {
                    propIs = CJIoUtils.getStreamFromFile(destProperties);
                    oldProps = new Properties();
                    oldProps.load(propIs);
                }
                catch (IOException e)
                {
                    oldProps = null;
                }
                finally
                {
                    IOUtils.closeQuietly(propIs);
                }
                destProperties.delete();
            }
            CJFileUtils.fileCopy(new File(CJProductDirectories.getBaseDir(), GREENSYSTEM_PROPERTIES), destProperties, false, false);
            if (oldProps != null)
            {
                PropertyFileUtils.updatePropertyFile(destProperties, oldProps);
            }
        }
        catch (IOException ex)
        {
            if (trace.on)
            {
                trace.error("Error copying files to system directory: ", ex);
            }
        }

        webinfDirectory.mkdirs();
        File file = new File(webinfDirectory, "lib");
        file.mkdir();
        file = new File(webinfDirectory, "classes");
        file.mkdir();

        // The browser directories are created only once the parent exists, whether it was already
        // there or just made.
        if (propertiesDirectory.isDirectory() || propertiesDirectory.mkdirs())
            createBrowserDirectories(propertiesDirectory);

        if (logicDirectory.isDirectory() || logicDirectory.mkdirs())
            createBrowserDirectories(logicDirectory);

        if (parametersDirectory.isDirectory() || parametersDirectory.mkdirs())
            createBrowserDirectories(parametersDirectory);

        if (statusDirectory.isDirectory() || statusDirectory.mkdirs())
            createBrowserDirectories(statusDirectory);

        if (viewsDirectory.isDirectory() || viewsDirectory.mkdirs())
        {
            File file1 = new File(viewsDirectory, DIR_GRAPHICS);
            file1.mkdir();
            file1 = new File(viewsDirectory, DIR_PROPERTIES);
            file1.mkdir();
            // BACviews directory
            file1 = new File(viewsDirectory, DIR_BACVIEWS);
            file1.mkdir();
            // touchscreens directory
            file1 = new File(viewsDirectory, DIR_TOUCHVIEWS);
            file1.mkdir();
        }
        // A brand-new system never keeps a certs directory left over from an earlier system of the
        // same name.
        if (isNewSystem && certsDirectory.exists())
            CJFileUtils.deleteDirectory(certsDirectory);
    }

    /**
     * Create the directories under the specified path for browser versions that are platform dependent
     */
    private static void createBrowserDirectories(File parent)
    {
        List supportedUITypes = PlatformUtility.getPossibleUINames();

        for (int index = 0; index< supportedUITypes.size(); index++)
        {
            File file = new File(parent, (String) supportedUITypes.get(index));
            file.mkdir();
        }
    }

    /*
    open Core mdb methods
     */

    private static void openDB(BaseDB db, DBInfo dbInfo, boolean readonly) throws CoreDatabaseException
    {
        DatabaseProperties.checkDatabaseSupported(dbInfo.getType(), "open");
        // A DBInfo with no system directory is given the current system's absolute path, so
        // Core.setSystemDirectory must already have been called.
        if (dbInfo.getSystemDir() == null) dbInfo.setSystemDir(Core.getSystemDirectory().getAbsolutePath());
        try
        {
            db.open(dbInfo, readonly);
        }
        catch (Exception e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
    }

    private static CoreDB openCoreDB(String systemDir, boolean readonly) throws CoreDatabaseException
    {
        return openCoreDB(DatabaseProperties.getCoreDBInfo(systemDir),readonly);
    }

    private static CoreDB openCoreDB(DBInfo coreInfo, boolean readonly) throws CoreDatabaseException
    {
        CoreDB db = new CoreDB(new CoreJdbcBridgeFactoryImpl());
        openDB(db, coreInfo, readonly);
        return db;
    }

    public static CoreDB getCoreDB()
    {
        return coreDB;
    }


    /*
    open Trend mdb methods
     */

    private static TrendDB openTrendDB(DBInfo trendInfo, boolean readonly) throws CoreDatabaseException
    {
        TrendDB db = new TrendDB(trendInfo, new CoreJdbcBridgeFactoryImpl(), new MetaDataObjectBeanFactoryImpl());
        openDB(db, trendInfo, readonly);
        return db;
    }

    public static TrendDB getTrendDB()
    {
        return trendDB;
    }


    /*
    open Event mdb methods
     */

    private static EventDB openEventDB(DBInfo eventInfo, boolean readonly) throws CoreDatabaseException
    {
        EventDB db = new EventDB(new CoreJdbcBridgeFactoryImpl());
        openDB(db, eventInfo, readonly);
        return db;
    }

    public static EventDB getEventDB()
    {
        return eventDB;
    }

    /*
    open Audit mdb methods
     */

    private static AuditDB openAuditDB(DBInfo auditInfo, boolean readonly) throws CoreDatabaseException
    {
        AuditDB db = new AuditDB(new CoreJdbcBridgeFactoryImpl());
        openDB(db, auditInfo, readonly);
        return db;
    }

    public static AuditDB getAuditDB()
    {
        return auditDB;
    }

    /*
    system directory methods
     */

    /**
     * Get a list of all the subdirectories in the systems directory
     *
     * @return a list of subdirectories inside the systems directory
     */
    public static List<String> getSystemDirs()
    {
        return DatabaseProperties.getSystemDirs();
    }


    /*
    close methods
     */

    /**
     * Close the MDB databases
     */
    public static void close()
    {
        if (trace.general)  trace.info("database close: started");
        fireDatabaseClose();
        String systemDir = Core.getSystemDirectory().getName();
        closeInternal();
        // only report this message for real server mode, not in tools mode for customers
        if (dbMode == SERVER_MODE)
        {
            System.out.println("Database " + systemDir + " has been closed");
        }
        if (trace.general)  trace.info("database close: finished");
    }

    /**
     * Used on failed opens so that a cleanup error never hides the exception that caused the
     * failure.
     */
    private static void closeInternalQuiet()
    {
        try
        {
            closeInternal();
        }
        catch(Exception e)
        {
            CJProduct.logFault(e.getMessage(), e);
        }
    }
    /**
     * Shuts down in this order: the root session, then the audit log, which still writes its
     * closing comment, then unlock and close each database. The finally block always clears
     * language state, system properties and the system directory, even if a step throws. A failure
     * is rethrown unchecked after it is logged.
     */
    private static void closeInternal()
    {
        synchronized (lock)
        {
            try
            {
                RootDataSession rootSession = RootDataSession.getSingleton();
                if (rootSession != null)
                {
                    rootSession.close();
                }

                if (AuditLog.isStarted())
                {
                    AuditLog.logComment(null, null, "Closing database \"" + Core.getSystemDirectory().getName(), "");
                    AuditLog.stop();
                }
                
                // Must use the same switches as the lock step in openInternal(). Read-only opens
                // never took locks, so they must not unlock here.
                boolean dbLockDisabled = (CJProduct.getBooleanProperty("disable.db.lock", false) || isReadOnly());

                for(BaseDB db : allDBs)
                {
                    // unlock and close the database
                    if (db != null)
                    {
                        if (!dbLockDisabled)
                            db.unlock(false);
                        db.close();
                    }
                }
                // Resetting to an empty array, not null, keeps the ping event and getAllDBs()
                // callers from having to check for null.
                allDBs = new BaseDB[0];
            }
            catch (Exception e)
            {
                String msg = "Error closing database. Changes may not have been saved to database";
                CJProduct.logFault(msg, e);
                throw new CJRuntimeException(msg, e);
            }
            finally {
                CoreLanguageManager.getCoreLanguageManager().uninit();
                Core.unloadSystemProperties();
                Core.setSystemDirectory(null);
            }
        }
    }


    /**
     * Product-key checks apply only to databases at revision 15 or later; older databases pass
     * without them. When strict (upgrade mode) the key must equal this product's key. Otherwise
     * keys listed in OpenDbForProducts are also accepted. After that, all four databases must
     * carry the same key as the core one.
     */
    private static void checkDbProduct(boolean strict) throws CJException
    {
        if (CJProduct.isDeveloperIgnoreOverride())
            return;

        int sr = convertVersionToServerRevision(coreDB.getVersion() );
        if (sr >= 15)
        {
            String productKey = CoreProduct.getKey();
            List<String> otherAllowProductKeys = Arrays.asList(Feature.OpenDbForProducts.strValue().split(","));
            String corePK = coreDB.getProductKey();
            if (!productKey.equals(corePK) && (strict || !otherAllowProductKeys.contains(corePK)))
                throw new CJException("This database is from " + coreDB.getProductName() + " and cannot be opened.");
            new ProductKeyDbMismatchChecker(corePK).checkForMismatch();
        }
    }

    private static void checkProductChannel() throws CJException
    {
        if (CJProduct.isDeveloperIgnoreOverride())
            return;

        String familyKeyInDb;
        try {
            familyKeyInDb = coreDB.getFamilyKey();
        } catch (DatabaseException e) {
            // An SQLException cause is ignored so that databases without a family key column still
            // open. Any other DatabaseException propagates.
            if(e.getCause() instanceof SQLException){
                // This happens when opening older database versions that don't have a family_key in product_info
                // We catch and ignore this exception.

                return;
            }else {
                throw e;
            }
        }
        // A null family key skips the channel check.
        if(familyKeyInDb != null) {
            CJProduct.Family channelInDb = CJProduct.Family.valueOfKey(familyKeyInDb);
            // Will throw an exception if the family within the db does not match the current product's family
            ChannelValidationRule.assertChannelIsValid(channelInDb);
        }
    }


    private static class ProductKeyDbMismatchChecker extends DbMismatchChecker
    {
        private final String productKey;

        private ProductKeyDbMismatchChecker(String productKey)
        {
            this.productKey = productKey;
        }

        public String getInitialValue()
        {
            return productKey;
        }

        public String getValue(BaseDB db) throws DatabaseException
        {
            return db.getProductKey();
        }

        public String getErrorPreamble()
        {
            return "Error opening " + Core.getSystemDirectory().getName() + ": ";
        }

        public String getErrorSingularVerbPart()
        {
            return "database is";
        }

        public String getErrorPluralVerbPart()
        {
            return "databases are";
        }

        public String getErrorPostamble()
        {
            return " from a different product than the Core database.!!!";
        }
    }

    /**
     * Expects the core database version to equal exactly "serverRevision.subversion". Any mismatch
     * throws CoreDatabaseVersionException, whose fields openForServer uses to choose between
     * auto-upgrade and an error. The other three databases must then match the core version
     * string.
     */
    public static void checkDbVersion() throws CJException, CoreDatabaseVersionException
    {
        int expectedSubversion = Core.getSubVersion();
        if(expectedSubversion == -1)
        {
            throw new CJException("Error finding database.subversion value in core.properties");
        }
        int expectedServerRevision = CJProduct.getServerRevision();
        if(expectedServerRevision == -1 )
        {
            throw new CJException("Error finding server revision");
        }
        String expectedVersion = expectedServerRevision + "." + expectedSubversion;

        String coreVersion = coreDB.getVersion();
        if(coreVersion == null || coreVersion.length() == 0)
        {
            throw new CJException("Error opening " + Core.getSystemDirectory().getName() + ": version of" + " Main database is missing.");
        }
        else
        {
            if(!expectedVersion.equals(coreVersion))
            {
                int serverRevision;
                int subVersion;
                String versionNumber;

                try
                {
                    serverRevision = convertVersionToServerRevision(coreVersion);
                    // Subversions are read only for revisions above 6, because earlier versions
                    // are letter strings with no numeric subversion.
                    subVersion = serverRevision > 6 ? convertVersionToSubVersion(coreVersion) : 0;
                    switch(serverRevision)
                    {
                        case 0: versionNumber = "1.0"; break;
                        case 1: versionNumber = "1.5"; break;
                        case 2: versionNumber = "1.6"; break;
                        case 3: versionNumber = "1.7"; break;
                        case 4: versionNumber = "1.8"; break;
                        case 5: versionNumber = "1.9"; break;
                        case 6: versionNumber = "2.0"; break;

                        default: versionNumber = coreDB.getProductVersion();
                    }
                }
                catch(Exception e)
                {
                    serverRevision = -1;
                    subVersion = -1;
                    versionNumber = "[invalid]";
                }

                throw new CoreDatabaseVersionException("Database version mismatch", serverRevision, subVersion, versionNumber);
            }
            new ProductVersionDbMismatchChecker(coreVersion).checkForMismatch();
        }
    }
    
    private static class ProductVersionDbMismatchChecker extends DbMismatchChecker
    {
        private final String productVersion;

        private ProductVersionDbMismatchChecker(String productVersion)
        {
            this.productVersion = productVersion;
        }
        
        public String getInitialValue()
        {
            return productVersion;
        }

        public String getValue(BaseDB db) throws DatabaseException
        {
            return db.getVersion();
        }

        public String getErrorPreamble()
        {
            return "Error opening " + Core.getSystemDirectory().getName() + ": version of ";
        }

        public String getErrorSingularVerbPart()
        {
            return "database does";
        }

        public String getErrorPluralVerbPart()
        {
            return "databases do";
        }

        public String getErrorPostamble()
        {
            return " not match the other database versions.!!!";
        }
    }

    /**
     * Compares one value read from every entry in allDBs against the expected value. Because the
     * loop includes the core database, it must also match its own value. The error message lists
     * the names of all mismatching databases, with the verb in singular or plural form.
     */
    private static abstract class DbMismatchChecker
    {
        public abstract String getInitialValue();
        public abstract String getValue(BaseDB db) throws DatabaseException;
        public abstract String getErrorPreamble();
        public abstract String getErrorSingularVerbPart();
        public abstract String getErrorPluralVerbPart();
        public abstract String getErrorPostamble();

        
        public void checkForMismatch() throws CJException
        {
            List<BaseDB> mismatches;
            mismatches = new ArrayList<>(0);
            for (BaseDB db : allDBs)
                if (!getInitialValue().equals(getValue(db)))
                    mismatches.add(db);
            if (!mismatches.isEmpty())
                throw new CJException(getMismatchErrorMessage(mismatches));
        }

        protected String getMismatchErrorMessage(List<BaseDB> mismatches)
        {
            StringBuilder sb = new StringBuilder(getErrorPreamble());
            // Names are joined with ", ". For example, two mismatches give "Error opening X:
            // Trend, Event databases are ...".
            for (Iterator it = mismatches.iterator(); it.hasNext();)
            {
                BaseDB db = (BaseDB) it.next();
                sb.append(db.getName());
                if (it.hasNext())
                    sb.append(", ");
            }
            sb.append(' ');
            sb.append(mismatches.size() == 1 ? getErrorSingularVerbPart() : getErrorPluralVerbPart());
            sb.append(getErrorPostamble());
            return sb.toString();
        }
    }


    /**
     * Maps the legacy version string to the server revision.
     * versionStr is of the form A.01 or 6.10
     */
    public static int convertVersionToServerRevision(String versionStr)
    {
        if (versionStr.equals("A.01"))
            return 0;
        if (versionStr.equals("B.01"))
            return 1;
        if (versionStr.equals("B.02"))
            return 2;
        if (versionStr.equals("B.03"))
            return 3;
        if (versionStr.equals("B.04"))
            return 4;
        if (versionStr.equals("B.05"))
            return 5;
        if (versionStr.equals("C.01"))
            return 6;

        int dotIdx = versionStr.indexOf('.');
        if(dotIdx > 0)
        {
            return Integer.parseInt(versionStr.substring(0, dotIdx));
        }

        return Integer.parseInt(versionStr);
    }

    /**
     * Get the subversion as an unsigned int.
     * versionStr is of the form 6.10
     */
    public static int convertVersionToSubVersion(String versionStr)
    {
        int dotIdx = versionStr.indexOf('.');
        if (dotIdx > 0)
        {
            return Integer.parseInt(versionStr.substring(dotIdx + 1));
        }
        return 0;
    }

    /*
    Database version methods
     */

    /**
     * Get the Core version of the database as a String.
     *
     * @return the version of the currently open database
     * @throws com.callazo.green.core.data.CoreDatabaseException if there is no active database
     */
    public static String getDbVersion() throws CoreDatabaseException
    {
        if (!isDatabaseAvailable())
            throw new CoreDatabaseException("Root session not initialized yet. No connection to database");

        try
        {
            return coreDB.getVersion();
        }
        catch (DatabaseException e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Get the Product Version from the database.
     *
     * @return the product version of the currently open database
     * @throws com.callazo.green.core.data.CoreDatabaseException if there is no active database
     */
    public static String getProductVersion() throws CoreDatabaseException
    {
        if (!isDatabaseAvailable())
            throw new CoreDatabaseException("Root session not initialized yet. No connection to database");

        try
        {
            return coreDB.getProductVersion();
        }
        catch (DatabaseException e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
    }



    /**
     * Get the Core version of the database as a String for a closed database.
     *
     * @param system the system to open temporarily to get the version for
     * @return the version of the requested closed database
     * @throws com.callazo.green.core.data.CoreDatabaseException if there is an exception getting the db version
     */
    public static String openAndGetDbVersion(String system) throws CoreDatabaseException
    {
        // Opens only the core database, read-only, and without touching the current system state.
        // Each of these helpers closes it in finally, whether the read succeeds or fails.
        CoreDB coreDB = openCoreDB(system, true);
        try
        {
            return coreDB.getVersion();
        }
        catch (DatabaseException e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
        finally
        {
            coreDB.close();
        }
    }


    /**
     * Get the product version from a closed database.
     *
     * @param system the system whose database is used
     * @return the product version or null if not set
     * @throws CoreDatabaseException if there is a problem
     */
    public static String openAndGetProductVersion(String system) throws CoreDatabaseException
    {
        CoreDB coreDB = openCoreDB(system, true);
        try
        {
            return coreDB.getProductVersion();
        }
        catch (DatabaseException e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
        finally
        {
            coreDB.close();
        }
    }

    public static class VersionTableInfo
    {
        public String version;
        public String productKey;
        public String productName;
        public String productVersion;
        public String familyKey;
    }

    public static VersionTableInfo openAndGetVersionInfo(String system) throws CoreDatabaseException
    {
        CoreDB coreDB = openCoreDB(system, true);
        try
        {
            VersionTableInfo info = new VersionTableInfo();
            info.version = coreDB.getVersion();
            info.productKey = coreDB.getProductKey();
            info.productName = coreDB.getProductName();
            info.productVersion = coreDB.getProductVersion();
            info.familyKey = coreDB.getFamilyKey();
            return info;
        }
        catch (DatabaseException e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
        finally
        {
            coreDB.close();
        }
    }

    /**
     * Writes the same values into all four databases. The null-argument callers below pass null
     * for the fields they do not set, so what BaseDB.setVersion does with null decides whether
     * those fields are kept or cleared.
     */
    private static void setDbVersion(String version, String productKey, String productName, String productVersion, String familyKey) throws CoreDatabaseException
    {
        if (!isDatabaseAvailable())
            throw new CoreDatabaseException("Root session not initialized yet. No connection to database");
        
        try
        {
            for (BaseDB allDB : allDBs)
                allDB.setVersion(version, productKey, productName, productVersion, familyKey);
        }
        catch (DatabaseException e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Legacy method to set the database version - should never be needed past server revision 6.
     *
     * @param version version of the database
     * @param subVersion sub version of the database
     * @param versionStr the version string
     * @throws com.callazo.green.core.data.CoreDatabaseException if an exception occurs
     */
    public static void setDbVersion(int version, int subVersion, String versionStr) throws CoreDatabaseException
    {
        // Revision 6 uses the legacy letter form "C.01". Revisions above 6 use
        // "revision.subversion"; for example, 7 and 3 give "7.3", with versionStr stored as the
        // product version.
        if (version == 6)
        {
            setDbVersion("C.01", null, null, null, null);
        }
        else if (version < 6)
        {
            throw new UnsupportedOperationException("Method does not support versions below SR6");
        }
        else
        {
            setDbVersion(version + "." + subVersion, null, null, versionStr, null);
        }
    }

    public static void setCurrentDbVersionAndProduct() throws CoreDatabaseException
    {
        // Builds the same "revision.subversion" string that checkDbVersion() expects. If the two
        // ever differ, every database this stamps fails its next open.
        String dbVersion = CJProduct.getServerRevision() + "." + CJProduct.getProperty("database.subversion");
        setDbVersion(dbVersion, CoreProduct.getKey(), CoreProduct.getDistProductName(), CoreProduct.getVersion(), null);
    }

    /**
     * Set the product key and name in the database.
     *
     * @throws CoreDatabaseException if there is a problem accessing the database
     */
    public static void setCurrentDbProduct() throws CoreDatabaseException
    {
        setDbVersion(null, CoreProduct.getKey(), CoreProduct.getDistProductName(), null, null);
    }

    /**
     * Set the family key in the database.
     *
     * @throws CoreDatabaseException if there is a problem accessing the database
     */
    public static void setCurrentProductFamily() throws CoreDatabaseException
    {
        setDbVersion(null, null, null, null, CJProduct.getFamilyKey());
    }

    public static void setCurrentDbVersion() throws CoreDatabaseException
    {
        String dbVersion = CJProduct.getServerRevision() + "." + CJProduct.getProperty("database.subversion");
        setDbVersion(dbVersion, null, null, CoreProduct.getVersion(), null);
    }

    /**
     * Resets to an invalid version number of the database.
     *
     * @throws com.callazo.green.core.data.CoreDatabaseException if there is a problem
     */
    public static void setInvalidDbVersion() throws CoreDatabaseException
    {
        // "xx.xx" matches no expected version, so checkDbVersion() rejects it on the next open.
        // Parsing it in convertVersionToServerRevision throws, which checkDbVersion reports as
        // "[invalid]".
        setDbVersion("xx.xx", null, null, null, null);
    }


    /*
    Other database functions
     */

    /**
     * Test to see if the given db for the specified system directory is empty
     *
     * @param systemDir the system directory containing the database to check
     * @return true if the database is considered "empty"
     */
    public static boolean isDatabaseEmpty(String systemDir) throws CoreDatabaseException
    {
        CoreDB dB = openCoreDB(systemDir, true);
        try
        {
            return dB.isDatabaseEmpty();
        }
        finally
        {
            dB.close();
        }
    }

    /**
     * Retrieves statistics about all the databases.
     *
     * @param showVerbose true if verbose info required
     * @param demandAccuracy unused
     *
     * @return formatted string containing the stats
     */
    public static String getDbStat(boolean showVerbose, @SuppressWarnings("unused") boolean demandAccuracy)
    {
        if (!isDatabaseAvailable())
            return "Root session not initialized yet. No connection to database.";

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        try
        {
            for (BaseDB db : allDBs)
            {
                printWriter.println("Statistics for " + db.getName() + " database:");
                if (showVerbose)
                {
                    BaseDB.DatabaseInfo info = db.getVerboseInfo();
                    printWriter.println("   Product: " + info.databaseProductName + " version " + info.databaseProductVersion);
                    printWriter.println("   Driver:  " + info.driverName + " version " + info.driverVersion);
                    printWriter.println("   URL:     " + info.url);
                    if (info.size != null){
                        printWriter.println("   Size:    " + info.size);
                    }
                    printWriter.println();
                }

                BaseDB.DatabaseStats stats = db.getStats();
                for (int j = 0; j < stats.tableNames.length; j++)
                {
                    printWriter.println("   Number of rows in " + stats.tableNames[j] + ": " + stats.rowCounts[j]);
                }
                printWriter.println();
            }
        }
        catch (DatabaseException e)
        {
            String msg = "Exception getting DB Stat: ";
            printWriter.println(msg + e.getMessage());
            if (trace.on)
                trace.error(msg, e);
        }
        catch (Throwable t)
        {
            String msg = "Throwable exception getting DB Stat: ";
            printWriter.println(msg + t.getMessage());
            if (trace.on)
                trace.error(msg, t);
        }
        return stringWriter.toString();
    }

    public static void addListener (CoreDatabaseListener listener)
    {
        databaseListeners.add(listener);
    }

    public static void removeListener (CoreDatabaseListener listener)
    {
        databaseListeners.remove(listener);
    }

    /**
     * Each listener is isolated, so one failing listener neither stops the others nor aborts the
     * open or close.
     */
    private static void fireDatabaseClose()
    {
        for (CoreDatabaseListener l : databaseListeners)
        {
            try
            {
                l.databaseClose();
            }
            catch (Exception e)
            {
                trace.error("CoreDatabaseListener "+l.getClass()+".databaseClose() failed: ", e);
            }
        }
    }

    private static void fireDatabaseOpen()
    {
        for (CoreDatabaseListener l : databaseListeners)
        {
            try
            {
                l.databaseOpen();
            }
            catch (Exception e)
            {
                trace.error("CoreDatabaseListener "+l.getClass()+".databaseOpen() failed: ", e);
            }
        }
    }


    /*
    More utility methods
     */

    public static final String IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_INVALID_TITLE="Invalid System Directory Name";
    public static final String IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_INVALID="There are invalid character(s) in the System Directory name.\nOnly alphanumeric characters, dashes and underscores are allowed.";
    public static final String IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_REQUIRED="The system directory is required.";
    public static final String IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_LENGTH="The system directory cannot be longer than 80 characters";
    public static final String IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_CANNOT_BEGIN_WITH_DIGIT="System names cannot start with digits.";
    public static final String IDS_SYSTEM_DIRECTORY_RESERVED_WORD="driver";
    public static final String IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_RESERVED_WORD="The system directory cannot include the following reserved word : " + IDS_SYSTEM_DIRECTORY_RESERVED_WORD;
    public static final String IDS_VALID_CHARACTERS_SYSTEM_DIRECTORY="-_";
    public static final int ID_SYSTEM_DIRECTORY_MAXIMUM_LENGTH=80;

    /**
     * Checks are made in this order: the "<unspecified>" marker, length, the reserved word, then
     * the character set. The reserved-word test ignores case and matches anywhere in the name, so
     * for example "MyDrivers" is rejected.
     */
    public static void validateSystemDirectory(String systemDirectory) throws CoreDatabaseException {
        if (systemDirectory.equals("<unspecified>")) {
            throw new CoreDatabaseException(IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_REQUIRED);
        }

        // The limit is inclusive, so a name of exactly 80 characters passes.
        if (systemDirectory.length() > ID_SYSTEM_DIRECTORY_MAXIMUM_LENGTH) {
            throw new CoreDatabaseException(IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_LENGTH);
        }

        if (systemDirectory.toLowerCase().contains(IDS_SYSTEM_DIRECTORY_RESERVED_WORD))
        {
            throw new CoreDatabaseException(IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_RESERVED_WORD);
        }

        if (!CJIO.doOnlyLegalCharactersExistInString(systemDirectory, IDS_VALID_CHARACTERS_SYSTEM_DIRECTORY, true, true, false)) {
            throw new CoreDatabaseException(IDS_MESSAGE_VALIDATION_FAILED_SYSTEM_DIRECTORY_INVALID);
        }
    }

    public static void validateSystemLocation(File systemDirectory) throws CoreDatabaseException
    {
        if (DatabaseProperties.isFileInvalidSystemLocation(systemDirectory))
            throw new CoreDatabaseException("System directory '" + systemDirectory.getAbsolutePath() + "' path cannot be "
                                            + "at/under system installation files except 'programdata/systems'.");
    }


    /**
     * Returns <tt>true</tt> if the given <tt>databaseType</tt> requires a connect string.
     *
     * @param databaseType a database type
     *
     * @return true if the given database type requires a connect string
     */
    public static boolean isConnectStringRequired(String databaseType)
    {
        // Only Derby and SQLServerExpress can run without a connect string. Every other type,
        // including an unknown one, requires one. databaseType must not be null.
        return !databaseType.equals(SQLSERVEREXPRESS_DB) && !databaseType.equals(DERBY_DB);
    }

    /**
     * Check that all the required subdirectories exist under the given system directory and create them if they're not
     * there already.
     *
     * @param systemDirectory the system directory to check
     */
    public static void rebuildSystemDirectories(String systemDirectory)
    {
        createSystemDirectories(systemDirectory);
    }

    /**
     * Inserts the given operation string and description into the Core Database history table.
     *
     * @param operation the operation string to enter
     * @param text description of the operation
     */
    public static void insertHistoryEntry(String operation, String text)
    {
        try
        {
            coreDB.insertHistoryEntry(operation, text);
        }
        catch (DatabaseException e)
        {
            CJProduct.logFault("Error inserting into history table", e);
        }
    }


    /**
     * Replace the active database references with the new database references.  This will also lock the new database
     * if the DB lock is enabled.
     */
    public static void replaceActiveDatabases(CoreDB newCoreDB, EventDB newEventDB, TrendDB newTrendDB, AuditDB newAuditDB) throws DatabaseLockedException, DatabaseException {
        // Uses the same lock switch as closeInternal(). In read-only mode no lock was taken at
        // open, so none is released or taken here.
        boolean dbLockDisabled = (CJProduct.getBooleanProperty("disable.db.lock", false) || isReadOnly());
        String runmode = CoreApp.isInDesignMode() ? "DESIGN" : "WEBSERVER";
        // Each slot in allDBs is fixed: 0 core, 1 trend, 2 event, 3 audit. That matches the order
        // in openInternal(), so the index written here must stay in step with it. A null argument
        // leaves that database as it is.
        if (newCoreDB != null){

            // The old lock is released before the new one is taken. If lock() throws, the old
            // database is still open but unlocked, and it stays the active reference.
            if (!dbLockDisabled) {
                // release the lock on the old db and lock the new one
                coreDB.unlock(false);
                newCoreDB.lock(runmode, Core.getSystemDirectory().getName());
            }

            coreDB.close();
            allDBs[0] = coreDB = newCoreDB;
        }
        if (newEventDB != null){
            if (!dbLockDisabled) {
                // release the lock on the old db and lock the new one
                eventDB.unlock(false);
                newEventDB.lock(runmode, Core.getSystemDirectory().getName());
            }

            eventDB.close();
            allDBs[2] = eventDB = newEventDB;
        }
        if (newTrendDB != null){
            if (!dbLockDisabled) {
                // release the lock on the old db and lock the new one
                trendDB.unlock(false);
                newTrendDB.lock(runmode, Core.getSystemDirectory().getName());
            }

            trendDB.close();
            allDBs[1] = trendDB = newTrendDB;
        }
        if (newAuditDB != null){
            if (!dbLockDisabled) {
                // release the lock on the old db and lock the new one
                auditDB.unlock(false);
                newAuditDB.lock(runmode, Core.getSystemDirectory().getName());
            }

            auditDB.close();
            allDBs[3] = auditDB = newAuditDB;
        }
    }

    public static void setDefaultDSTentries(TimeZone newDefault) throws CoreDatabaseException
    {
        // A null time zone is a no-op and leaves the DST entries as they were.
        if (newDefault == null)
            return;

        // All DST node writes happen in one session and become visible together at commit().
        // Returning early or throwing before commit leaves the stored values unchanged.
        try(CoreDataSession session = CoreDataSession.open(5))
        {
            List<CoreNode> dsDirs = session.getExpectedNode("/trees/config/system/miscellaneous/dsdates").getSortedChildren();
            List<CJDateContent[]> dsList = DSTCache.getDSDates(newDefault.getID());

            CoreNode dsstart = session.getExpectedNode("/trees/config/system/miscellaneous/dsstart");
            CoreNode dsoffset = session.getExpectedNode("/trees/config/system/miscellaneous/dsoffset");

            // Entries are matched by position, so the sorted children must line up one for one
            // with the DSTCache list. A count mismatch throws rather than writing dates into the
            // wrong entries.
            if (dsDirs.size() != dsList.size())
                throw new CoreDatabaseException("database has " + dsDirs.size() + " dsdates but expected " + dsList.size());

            // null dates are replaced by Sat Jan 1 2000 (Sat is dow=6)
            CJDateContent useForNull = new CJDateContent(2000, 1, 1, 6);

            for (int i = 0; i < dsDirs.size(); i++)
            {
                CoreNode dir = dsDirs.get(i);
                CJDateContent[] dc = dsList.get(i);
                ((CoreDateNode)dir.getExpectedChild("start")).setValue(dc[0] == null ? useForNull : dc[0]);
                ((CoreDateNode)dir.getExpectedChild("end")).setValue(dc[1] == null ? useForNull : dc[1]);
            }

            // The DST start time is taken only from the first pair's start date. If that date is
            // null, dsstart keeps its previous value.
            CJDateContent dc = dsList.get(0)[0];
            if (dc != null)
            {
                CJTimeContent time = DSTUtility.getDSTStart(newDefault.getID(), dc);
                ((CoreTimeNode)dsstart).setValue(time);
            }
            int dstsavings = newDefault.getDSTSavings();
            // getDSTSavings() is in milliseconds while the node stores minutes. For example,
            // 3600000 ms / (1000 * 60) = 60 minutes. A zone without DST stores 0.
            dsoffset.asInteger().setValue(dstsavings == 0 ? dstsavings : dstsavings / (1000 * 60));

            session.commit();
        }
    }

    public static void setDefaultDSTentries() throws CoreDatabaseException
    {
        setDefaultDSTentries(TimeZone.getDefault());
    }

    /**
     * Takes args[0] as the system name and args[1] as a database properties file. It creates the
     * system, saves it as the default, and exits with status 0. Missing arguments throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        String systemName = args[0];
        String dbPropFile = args[1];

        CJProduct.init("webserver", false);

        DBInfo.Set dbSet;
        dbSet = DatabaseProperties.getDBInfoSet(new File(dbPropFile));
        createSystem(systemName, dbSet);
        CoreSettingsManager.setAndSaveSystemString(systemName);

        System.exit(0);
    }

    /**
     * Pings every open database on a timer. The static initializer registers one listener, so the
     * event is scheduled on every database open and unscheduled on every close.
     */
    private static class PingDatabasesEvent extends TimedEvent
    {
        public void registerListener()
        {
            CoreDatabaseServer.addListener(new CoreDatabaseListener() {
                public void databaseOpen()
                {
                    schedule();
                }

                public void databaseClose()
                {
                    unschedule();
                }
            });
        }
        /**
         * Runs every pingInterval milliseconds (3600000 ms = 1 hour unless the
         * database.ping.interval property overrides it at open). Only a DatabaseException is
         * swallowed; any other exception skips the reschedule below.
         */
        public void run()
        {
            long currentTime = System.currentTimeMillis();
            if (trace.general)
                trace.info("Event: Pinging the database.. Current time is : "+new Date(currentTime));
            try
            {
                // Takes one read of the static array so the loop runs over a single consistent
                // array even if close() or openInternal() swaps allDBs to a new array meanwhile.
                // The array is never null while the class is loaded, since it starts as an empty
                // array and close() resets it to one.
                BaseDB[] copyAllDBs = CoreDatabaseServer.allDBs;
                if (copyAllDBs != null)
                for(BaseDB db : copyAllDBs)
                {
                    db.pingDatabase();
                }
            }
            catch (DatabaseException ignored) {}
            // Reschedules from the time the run started, not the time it finished, so a slow ping
            // does not stretch the interval. A DatabaseException ends the ping loop for that round
            // but still reaches this line, so pinging keeps going.
            reschedule(new Date(currentTime + pingInterval));
        }

        public String getName()
        {
            return "Database Ping";
        }
    }

    public static BaseDB[] getAllDBs()
    {
        return allDBs;
    }
}
