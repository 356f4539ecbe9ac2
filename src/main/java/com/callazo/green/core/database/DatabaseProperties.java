package com.callazo.green.core.database;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJProperties;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorManagerLogger;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.CoreDatabaseException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * This class contains the keys for database specific features in the product. The data is limited to that data which
 * can be considered "static" - characteristics of a database that are fixed and unchanging. For methods or keys that
 * can be modified on a case by case basis (as provided for in db.properties), please add a key & method
 * for that value to the DBInfo class and related support methods.
 * <p><b>General Usage:</b></p>
 * <code>DBInfo.Set dbPropsSet = DatabaseProperties.getDBInfoSet("apple-apple");
 * DatabaseProperties.createDbProperties(targetSystem, dbPropsSet);</code>
 */
public class DatabaseProperties
{
    public static final String PROGRAM_DATA_SYSTEM_BASEDIR = "systems";
    public static final String DB_PROPERTIES_FILENAME = "db.properties";

    private final static CJTrace trace = new CJTrace(DatabaseProperties.class);
    private final static String DATABASE_PROPERTIES = "resources/core/database/database.properties";

    private static final String DefaultDatabaseKeyPrefix = "default.";
    private static final String DefaultLinuxDatabaseKeySuffix = "linux";
    private static final String DefaultWindowsDatabaseKeySuffix = "windows";
    private static final String DefaultWindows64DatabaseKeySuffix = "windows64";

    private static String defaultDatabaseName = null;
    private static CJProperties databaseProperties = null;
    private static ErrorManagerLogger errorLogger = null;

    public static String getDefaultDatabaseName()
    {
        return defaultDatabaseName;
    }

    public static void setErrorManagerLogger(ErrorManagerLogger errorLogger)
    {
        if (DatabaseProperties.errorLogger == null)
            DatabaseProperties.errorLogger = errorLogger;
    }

    public static CJProperties getProperties()
    {
        if (databaseProperties == null)
        {
            databaseProperties = new CJProperties();
            try
            {
                databaseProperties.load(new BufferedInputStream(new FileInputStream(new File(CJProductDirectories.getBaseDir(), DATABASE_PROPERTIES))));

                initDefaultDatabase();
            } catch (IOException e)
            {
                String msg = "Exception loading database properties: ";
                if (trace.on)
                    trace.error(msg, e);
                if (errorLogger != null)
                    errorLogger.logNormError(1010, msg + e);
                else
                    System.err.println("(Warning - No ErrorManger) Error #1010: " + msg + e);

                // not kept: the file is read again on the next call
                CJProperties empty = databaseProperties;
                databaseProperties = null;
                return empty;
            }
        }

        return databaseProperties;
    }

    /**
     * Use this method to obtain a full set of DBInfo (database connection) data for a system.
     * @param dbPropFile a file representing a db.properties file for a system
     * @return DBInfo--all of the database connection data for the specified system
     * @throws CoreDatabaseException if there are any errors opening the database
     */
    public static DBInfo.Set getDBInfoSet(File dbPropFile) throws CoreDatabaseException
    {
        DBInfo.Set set = new DBInfo.Set();

        set.coreDb = getCoreDBInfo(dbPropFile);
        set.eventDb = getEventDBInfo(dbPropFile);
        set.trendDb = getTrendDBInfo(dbPropFile);
        set.auditDb = getAuditDBInfo(dbPropFile);

        return set;
    }

    /**
     * Use this method to obtain a full set of DBInfo (database connection) data for a system.
     * @param systemDir The directory that contains the system's directories
     * @return DBInfo--all of the database connection data for the specified system
     * @throws CoreDatabaseException if there are any errors opening the database
     */
    public static DBInfo.Set getDBInfoSet(String systemDir) throws CoreDatabaseException
    {
        DBInfo.Set set = new DBInfo.Set();

        set.coreDb = getCoreDBInfo(systemDir);
        set.eventDb = getEventDBInfo(systemDir);
        set.trendDb = getTrendDBInfo(systemDir);
        set.auditDb = getAuditDBInfo(systemDir);

        return set;
    }

    /**
     * Use this to obtain the DBInfo (database connection data) object for a core database
     * @param dbPropFile a file representing a db.properties file for a system
     * @return DBInfo -- The database connection data for the specified system;
     * @throws CoreDatabaseException
     */
    public static DBInfo getCoreDBInfo(File dbPropFile) throws CoreDatabaseException
    {
        return getDBInfo(dbPropFile, DBType.CORE_DB);
    }

    /**
     * Use this to obtain the DBInfo (database connection data) object for the given database type
     *
     * @param dbPropFile a file representing a db.properties file for a system
     * @param dbType     A database type from DBType
     * @return DBInfo -- The database connection data for the specified system;
     * @throws CoreDatabaseException
     */
    public static DBInfo getDBInfo(File dbPropFile, DBType dbType) throws CoreDatabaseException
    {
        return getDBInfoHelper(dbPropFile, dbType);
    }

    /**
     * Use this to obtain the DBInfo (database connection data) object for a core database
     *
     * @param systemDir The directory that contains the system's directories
     * @return DBInfo -- The database connection data for the specified system;
     * @throws CoreDatabaseException
     */
    public static DBInfo getCoreDBInfo(String systemDir) throws CoreDatabaseException
    {
        return getDBInfoHelper(systemDir, DBType.CORE_DB);
    }

    /**
     * Use this static method to obtain the DBInfo (database connection data) object for a trend database
     *
     * @param dbPropFile a file representing a db.properties file for a system
     * @return DBInfo -- The database connection data for the specified system's trend DB;
     * @throws CoreDatabaseException in the event that a method is unable to open the database
     */
    public static DBInfo getTrendDBInfo(File dbPropFile) throws CoreDatabaseException
    {
        return getDBInfoHelper(dbPropFile, DBType.TREND_DB);
    }

    /**
     * Use this static method to obtain the DBInfo (database connection data) object for a trend database
     *
     * @param systemDir The directory that contains the system's directories
     * @return DBInfo -- The database connection data for the specified system's trend DB;
     * @throws CoreDatabaseException in the event that a method is unable to open the database
     */
    public static DBInfo getTrendDBInfo(String systemDir) throws CoreDatabaseException
    {
        return getDBInfoHelper(systemDir, DBType.TREND_DB);
    }

    /**
     * Use this static method to obtain the DBInfo (database connection data) object for an event database
     *
     * @param dbPropFile a file representing a db.properties file for a system
     * @return DBInfo -- The database connection data for the specified system's event DB;
     * @throws CoreDatabaseException in the event that a method is unable to open the database
     */
    public static DBInfo getEventDBInfo(File dbPropFile) throws CoreDatabaseException
    {
        return getDBInfoHelper(dbPropFile, DBType.EVENT_DB);
    }

    /**
     * Use this static method to obtain the DBInfo (database connection data) object for an event database
     *
     * @param systemDir The directory that contains the system's directories
     * @return DBInfo -- The database connection data for the specified system's event DB;
     * @throws CoreDatabaseException in the event that a method is unable to open the database
     */
    public static DBInfo getEventDBInfo(String systemDir) throws CoreDatabaseException
    {
        return getDBInfoHelper(systemDir, DBType.EVENT_DB);
    }

    /**
     * Use this static method to obtain the DBInfo (database connection data) object for an audit database
     *
     * @param dbPropFile a file representing a db.properties file for a system
     * @return DBInfo -- The database connection data for the specified system's audit DB;
     * @throws CoreDatabaseException in the event that a method is unable to open the database
     */
    public static DBInfo getAuditDBInfo(File dbPropFile) throws CoreDatabaseException
    {
        return getDBInfoHelper(dbPropFile, DBType.AUDIT_DB);
    }

    /**
     * Use this static method to obtain the DBInfo (database connection data) object for an audit database
     *
     * @param systemDir The directory that contains the system's directories
     * @return DBInfo -- The database connection data for the specified system's audit DB;
     * @throws CoreDatabaseException in the event that a method is unable to open the database
     */
    public static DBInfo getAuditDBInfo(String systemDir) throws CoreDatabaseException
    {
        return getDBInfoHelper(systemDir, DBType.AUDIT_DB);
    }

    public static String getDbPropertiesDatabaseType(File dbPropFile)
    {
        CJProperties dbProperties;
        dbProperties = new CJProperties();
        String type;
        try
        {
            type = DBType.CORE_DB.toString().toLowerCase();
            dbProperties.load(dbPropFile);
            String databaseType = dbProperties.getProperty(type + ".dbtype");
            if (databaseType == null || databaseType.length() == 0)
                return "";

            return databaseType.trim();
        } catch (IOException e)
        {
            // an unreadable file has no database type
        }
        return "";
    }

    /**
     * This static method helps get an appropriate DBInfo object for the specified system and database type.
     * If you need a Set from a system, use <code>getDBInfoSet()</code>.
     * @param systemDir        the name of the system being accessed
     * @param type             the type of database to access ("core", "event", "trend", "audit")
     * @return DBInfo
     * @throws CoreDatabaseException
     */
    private static DBInfo getDBInfoHelper(String systemDir, DBType type) throws CoreDatabaseException
    {
        File systemRoot = getSystemRootDir(systemDir);
        final File propFile = new File(systemRoot, DB_PROPERTIES_FILENAME);
        if (!propFile.exists())
            throw new CoreDatabaseException("Cannot find db.properties for system: " + systemDir);

        final String dbType = getDbPropertiesDatabaseType(propFile);
        checkDatabaseSupported(dbType, "open");

        return getDBInfoHelper(propFile, type);
    }

    /**
     * This convenience method helps determine the root of a specified system.
     * If given an absolute path, the path is unchanged.
     * If given a relative path, it is interpreted as being
     * relative to the default program file directory for systems.
     *
     * @param systemDir The root directory of a system specified in a command line arg
     * @return The root directory of the system
     */
    @NotNull
    public static File getSystemRootDir(final String systemDir)
    {
        final File file = new File(systemDir);
        if (file.isAbsolute())
            return file;
        else
            return new File(CJProductDirectories.getProgramDataDir(), PROGRAM_DATA_SYSTEM_BASEDIR + "/" + systemDir);
    }

    private static DBInfo getDBInfoHelper(File propFile, DBType dbType) throws CoreDatabaseException
    {

        try
        {
            final String type = dbType.toString().toLowerCase();

            CJProperties dbProperties = new CJProperties();
            dbProperties.load(propFile);

            if (dbProperties.getProperty(type + ".connectstring") != null)
                return getDBInfoFromOldPropsHelper(propFile.getParentFile().getName(), dbProperties, dbType);

            String databaseType = dbProperties.getProperty(type + ".dbtype");
            if (databaseType == null || databaseType.length() == 0)
                throw new CoreDatabaseException("The " + type + " database type is not specified");

            databaseType = databaseType.trim();

            final String key = databaseType.toLowerCase();

            CJProperties props = getProperties();

            String dbConnStr = (String) props.get(key + ".cs");
            final String dbDriver = (String) props.get(key + ".driver");
            String server = null;
            String port = null;
            String instance = null;
            String dbUser = null;
            String dbPassword = null;

            if (dbConnStr.contains("<host>"))
            {
                server = dbProperties.getProperty(type + ".server");
                if (server == null || server.length() == 0)
                    throw new CoreDatabaseException("The " + type + " database server is not specified");

                port = dbProperties.getProperty(type + ".port");
                if ((port == null || port.length() == 0) && "oracle".equalsIgnoreCase(key))
                {
                    port = (String) props.get(key + ".port.default"); // use default port
                    if ((port == null || port.length() == 0))
                        throw new CoreDatabaseException("The " + type + " database server is not specified");
                }

                instance = dbProperties.getProperty(type + ".instance");
                if (instance == null || instance.length() == 0)
                    throw new CoreDatabaseException("The " + type + " database instance is not specified");

                dbUser = dbProperties.getProperty("database.user");
                if (dbUser == null)
                    dbUser = "svweb";

                dbPassword = dbProperties.getProperty("database.password");
                if (dbPassword == null)
                    dbPassword = "svweb";
                else
                {
                    try {
                        dbPassword = PolicyUtils.AESdecrypt(dbPassword, PolicyUtils.KeyType.DBPROPERTIES);
                    } catch (CJDataValueException ex) {
                        dbPassword = PolicyUtils.decode(dbPassword);
                    }
                }
            }

            if (databaseType.equalsIgnoreCase("sqlserverexpress"))
            {
                dbUser = "";
                dbPassword = "";
            }
            return createDBInfo(key, databaseType, dbType,
                    dbConnStr, dbDriver, server, port, instance, propFile.getParentFile().getAbsolutePath(), dbUser, dbPassword);
        } catch (Exception ex)
        {
            final String msg = "A problem occurred opening " + propFile.getParentFile().getName() + ".  " + ex.getLocalizedMessage();
            if (trace.on)
                trace.error(msg, ex);
            throw new CoreDatabaseException(msg, ex);
        }
    }

    /**
     * This static method helps get an appropriate DBInfo object for the specified system and database type.
     * If you need a Set from a system, use <code>getDBInfoSet()</code>.
     * @param systemDir        the name of the system being accessed
     * @param propFile a CJProperties object loaded with values from an old-style properties file
     * @param dbType           the type of database to access ("core", "event", "trend", "audit")
     *
     * @return DBInfo
     * @throws CoreDatabaseException
     */
    private static DBInfo getDBInfoFromOldPropsHelper(String systemDir, CJProperties propFile, DBType dbType) throws CoreDatabaseException
    {

        try
        {
            final String type = dbType.toString().toLowerCase();

            String databaseType = propFile.getProperty(type + ".dbtype");
            if (databaseType == null || databaseType.length() == 0)
                throw new CoreDatabaseException("The " + type + " database type is not specified");

            databaseType = databaseType.trim();

            final String key = databaseType.toLowerCase();

            CJProperties props = getProperties();

            String dbConnStr = (String) props.get(key + ".cs");
            final String dbDriver = (String) props.get(key + ".driver");
            String server = null;
            String port = null;
            String instance = null;
            String dbUser = null;
            String dbPassword = null;

            if (dbConnStr.contains("<host>"))
            {
                final String oldConnStr = propFile.getProperty(type + ".connectstring");
                if (oldConnStr == null || oldConnStr.length() == 0)
                    throw new CoreDatabaseException("The " + type + " database connection string is not specified");

                if (databaseType.equalsIgnoreCase("SQLServer"))
                {
                    server = "";
                    instance = "";
                } else
                {
                    final String regex;
                    if (databaseType.equalsIgnoreCase("Oracle"))
                        regex = "jdbc:oracle:thin:@([^:]+):([^:]+):(.+)";
                    else if (databaseType.equalsIgnoreCase("MySQL"))
                        regex = "jdbc:mysql://([^:/]+)(?:\\:([^/]+))?/(.+)";
                    else if (databaseType.equalsIgnoreCase("PostgreSQL"))
                        regex = "jdbc:postgresql://([^:/]+)(?:\\:([^/]+))?/(.+)";
                    else
                        throw new Exception("Unknown database brand " + databaseType);

                    Pattern p = Pattern.compile(regex);
                    final Matcher m = p.matcher(oldConnStr);
                    if (!m.matches())
                        throw new Exception("Invalid connect string");

                    server = m.group(1);
                    port = m.group(2);
                    instance = m.group(3);
                }

                dbUser = propFile.getProperty("database.user");
                if (dbUser == null)
                    dbUser = "svweb";

                dbPassword = propFile.getProperty("database.password");
                if (dbPassword == null)
                    dbPassword = "svweb";
                else
                    dbPassword = PolicyUtils.decode(dbPassword);
            }

            return createDBInfo(key, databaseType, dbType,
                    dbConnStr, dbDriver, server, port, instance, systemDir, dbUser, dbPassword);
        } catch (Exception ex)
        {
            final String msg = "Error converting properties file.  " + ex.getLocalizedMessage();

            throw new CoreDatabaseException(msg, ex);
        }
    }

    /**
     * This static method helps create an appropriate <i>db.properties</i> file for a system
     * given a DBInfo.Set object (which can be created using <code>DBInfo.Set set = new DBInfo.Set()</code>,
     * or extracted from an existing system via <code>DatabaseProperties.getDBInfoSet()</code>).
     *
     * @param systemDir        the name of the system being accessed
     * @param dbSet DBInfo.Set is a collection of DBInfo objects; specifically, one for each DB type
     * @throws CoreDatabaseException Basically the method has a problem creating the property file
     */
    public static void createDbProperties(final String systemDir, final DBInfo.Set dbSet) throws CoreDatabaseException
    {
        final Properties dbProperties = new Properties();

        createDbPropertiesHelper(dbProperties, dbSet.coreDb, DBType.CORE_DB.toString().toLowerCase());
        createDbPropertiesHelper(dbProperties, dbSet.trendDb, DBType.TREND_DB.toString().toLowerCase());
        createDbPropertiesHelper(dbProperties, dbSet.eventDb, DBType.EVENT_DB.toString().toLowerCase());
        createDbPropertiesHelper(dbProperties, dbSet.auditDb, DBType.AUDIT_DB.toString().toLowerCase());

        File systemRootDir = getSystemRootDir(systemDir);
        systemRootDir.mkdirs();

        final File propFile = new File(systemRootDir, DB_PROPERTIES_FILENAME);
        try
        {
            OutputStream out = null;
            try
            {
                out = new FileOutputStream(propFile);
                dbProperties.store(out, "DO NOT EDIT -- system generated file");
            } finally
            {
                if (out != null)
                    out.close();
            }
        } catch (Exception ex)
        {
            final String msg = "Exception while creating property file (" + propFile.getAbsolutePath() + "): ";
            if (trace.on)
                trace.error(msg, ex);
            throw new CoreDatabaseException(msg + ex.getMessage());
        }
    }

    /**
     * This static method helps append database information to an existing properties object
     *
     * @param dbProperties properties object to append to
     * @param dbInfo       DBInfo object
     * @param type         DB type
     */
    private static void createDbPropertiesHelper(final Properties dbProperties, final DBInfo dbInfo, final String type)
    {
        dbProperties.setProperty(type + ".dbtype", dbInfo.getType());
        if (dbInfo.getServer() != null)
            dbProperties.setProperty(type + ".server", dbInfo.getServer());
        if (dbInfo.getPort() != null)
            dbProperties.setProperty(type + ".port", dbInfo.getPort());
        if (dbInfo.getInstance() != null)
            dbProperties.setProperty(type + ".instance", dbInfo.getInstance());
        if (dbInfo.getServer() != null)
        {
            String dbUser = dbInfo.getUser();
            String dbPasswd = dbInfo.getPassword();
            if (!dbUser.equals("svweb"))
                dbProperties.setProperty("database.user", dbUser);
            if (!dbPasswd.equals("svweb"))
                dbProperties.setProperty("database.password",
                        PolicyUtils.AESencrypt(dbPasswd, PolicyUtils.KeyType.DBPROPERTIES));
        }
    }

    /**
     * This static method returns the list of system directories under the
     * systems directory of the product.
     *
     * @return the list of system directories under the systems directory
     */
    public static List<String> getSystemDirs()
    {
        File[] files = CJProductDirectories.getSystemsDir().listFiles();
        if (files == null)
            return new ArrayList<String>();

        final List<String> systemDirs = new ArrayList<String>(files.length);

        for (final File file : files)
        {
            if (doesFileRepresentSystem(file))
                systemDirs.add(file.getName());
        }

        return systemDirs;
    }

    public static boolean doesFileRepresentSystem(final File file)
    {
        if (file.isDirectory())
        {
            final String fileName = file.getName();
            if (fileName.equalsIgnoreCase("_common") || fileName.equalsIgnoreCase("_private")
                    || fileName.equalsIgnoreCase("_vti_cnf") || fileName.equalsIgnoreCase("_vti_pvt"))
                return false;
            final File propFile = new File(file, DB_PROPERTIES_FILENAME);
            if (propFile.exists())
                return true;
        }

        return false;
    }

    public static boolean isFileUnderExistingSystem(final File fileToCheck)
    {
        for (File file = fileToCheck; file != null; file = file.getParentFile())
            if (doesFileRepresentSystem(file)) // Is it a valid system directory?
                return true;
        return false;
    }

    /**
     * This method checks if the specified file is located in the installation directory
     * of the product, but is not under one of the systems directories.
     *
     * @param systemDirectory dir to check
     * @return if the supplied file is in an invalid location
     */
    public static boolean isFileInvalidSystemLocation(final File systemDirectory)
    {
        return CJFileUtils.isDescendantOfFile(CJProductDirectories.getBaseDir(), systemDirectory)
                && !CJFileUtils.isDescendantOfFile(CJProductDirectories.getSystemsDir(), systemDirectory);
    }

    /**
     * This method retrieves the list of supported databases based on the
     * platform (OS brand and architecture).
     *
     * @param operation Current operation such as "create", "open", "oomvt", etc
     * @return - A list of DB names that are supported for installation
     */
    public static List getSupportedDatabaseNames(String operation)
    {
        List returnList = new ArrayList();

        CJProperties props = getProperties();
        Iterator it = props.keySet().iterator();
        while (it.hasNext())
        {
            String key = (String) it.next();
            if (key.endsWith(".name"))
            {
                String dbName = (String) props.get(key);
                String dbKey = key.replace(".name", "");

                // Check if this is supported for this operation on this OS.
                String platformsKey = dbKey + ".platforms";
                String platformsList = (String) props.get(platformsKey);
                if (platformsList != null && platformsList.indexOf(CJProduct.getOS().toLowerCase()) != -1)
                {
                    // Check if this database is not supported by this OS.
                    String restrictKey = dbKey + ".osrestrict";
                    String restrictList = (String) props.get(restrictKey);
                    if (restrictList != null && restrictList.indexOf(System.getProperty("os.name")) != -1)
                        continue;

                    // Check if this database is supported by this architecture.
                    String archRestrictKey = dbKey + ".archrestrict";
                    String archRestrict = (String) props.get(archRestrictKey);
                    String currentArchType = System.getProperty("os.arch");
                    if (archRestrict != null && currentArchType.indexOf(archRestrict) != -1)
                    {
                        if (currentArchType.toLowerCase().contains("amd64"))
                            currentArchType = "a 64 bit";
                        if (trace.general)
                            trace.info(dbName + " is not supported on " + System.getProperty("os.name") + " " + currentArchType + " architecture");
                        continue;
                    }

                    String operationsKey = dbKey + ".operations";
                    String operationsList = (String) props.get(operationsKey);
                    if (!isOperationSupported(operationsList, operation))
                        continue;

                    // It passed all the tests.  Add it to the returnList.
                    returnList.add(dbName);
                }
            }
        }

        return returnList;
    }

    /**
     * If the list of supported operations is empty, no operation is supported.
     * A null operation is always supported.
     *
     * @param supportedOperations comma delimited list of supported operations
     * @param operationInQuestion the operation to check
     *
     * @return boolean
     */
    private static boolean isOperationSupported(String supportedOperations, String operationInQuestion)
    {
        if (operationInQuestion == null)
            return true;

        List<String> supportedOperationsList = convertCommaDelimitedStringToList(supportedOperations);
        if (supportedOperationsList.indexOf(operationInQuestion) != -1)
            return true;
        else if (CJProduct.isDeveloper() && supportedOperationsList.indexOf(operationInQuestion + "-dev") != -1)
            return true;

        return false;
    }

    private static List<String> convertCommaDelimitedStringToList(String commaDelimitedString)
    {
        final List<String> results = new ArrayList<String>();

        if (commaDelimitedString != null)
        {
            final String[] strings = commaDelimitedString.split(",");
            for (int index = 0; index < strings.length; index++)
            {
                String string = strings[index];
                results.add(string.trim());
            }
        }

        return results;
    }

    /**
     * Set the global default database name based on the current OS.
     */
    private static void initDefaultDatabase()
    {
        String defaultDatabaseKeySuffix;
        if (CJProduct.isOsWindows() && CJProduct.isOS64bit()) defaultDatabaseKeySuffix = DefaultWindows64DatabaseKeySuffix;
        else if (CJProduct.isOsLinux()) defaultDatabaseKeySuffix = DefaultLinuxDatabaseKeySuffix;
        else defaultDatabaseKeySuffix = DefaultWindowsDatabaseKeySuffix;

        defaultDatabaseName = databaseProperties.getProperty(databaseProperties.getProperty(DefaultDatabaseKeyPrefix + defaultDatabaseKeySuffix));
    }

    /*
        convert the connection string by replacing its placeholders (<system>, <host>, <instance>, etc.)
        with database-specific values.
     */
    public static String convertConnString(DBInfo dbInfo, DBType dbType)
    {
        String connStr = dbInfo.getConnStr();
        if (connStr.contains("<system>"))
        {
            String systemPath = getSystemRootDir(dbInfo.getSystemDir()).getAbsolutePath();
            // Double every backslash in the path, since replaceAll treats a single
            // backslash in the replacement as an escape character.
            systemPath = systemPath.replaceAll("\\\\", "\\\\\\\\");
            connStr = connStr.replaceAll("<system>", systemPath);
        }
        if (connStr.contains("<systemname>"))
        {
            connStr = connStr.replaceAll("<systemname>", dbInfo.getSystemName());
        }
        if (connStr.contains("<type>"))
        {
            String type = dbType.toString().toLowerCase();
            connStr = connStr.replaceAll("<type>", type);
        }
        if (connStr.contains("<typep>"))
        {
            String typep = dbType.toString().toLowerCase();
            if (dbType == DBType.EVENT_DB || dbType == DBType.TREND_DB)
                typep = typep + "s";
            connStr = connStr.replaceAll("<typep>", typep);
        }
        if (connStr.contains("<sr>"))
        {
            int serverRevision = CJProduct.getServerRevision();
            connStr = connStr.replaceAll("<sr>", String.valueOf(serverRevision));
        }
        if (connStr.contains("<host>"))
        {
            String server = dbInfo.getServer();
            connStr = connStr.replaceAll("<host>", server);
        }
        if (connStr.contains("<port>"))
        {
            String port = dbInfo.getPort();
            if (port != null && port.length() != 0)
                connStr = connStr.replaceAll("<port>", port);
            else
                connStr = connStr.replaceAll(".<port>", "");
        }
        if (connStr.contains("<instance>"))
        {
            String instance = dbInfo.getInstance();
            connStr = connStr.replaceAll("<instance>", instance);
        }

        return connStr;
    }

    /**
     * Checks if the requested database is restricted on this OS or architecture
     *
     * @param dbName
     * @exception CoreDatabaseException
     * Tough to read, because in the properties file, the keys are different
     * So need to convert them, e.g. listofsupporteddbs[i] = sqlserverexpress
     * and we get key.name for restrict list
     */
    public static void checkIfRestricted(String dbName) throws CoreDatabaseException
    {
        CJProperties props = getProperties();
        String key = findKeyForName(props, dbName);
        if (key == null) throw new CoreDatabaseException("Unknown database brand " + dbName);

        // Check if this database is not supported by this OS.
        String restrictKey = key + ".osrestrict";
        String restrictList = (String) props.get(restrictKey);
        if (restrictList != null && restrictList.indexOf(System.getProperty("os.name")) != -1)
            throw new CoreDatabaseException(dbName + " databases are not supported on " + System.getProperty("os.name"));

        // Check if this database is supported by this architecture.
        String archRestrictKey = key + ".archrestrict";
        String archRestrict = (String) props.get(archRestrictKey);
        String currentArchType = System.getProperty("os.arch");
        if (archRestrict != null && currentArchType.indexOf(archRestrict) != -1)
        {
            if (currentArchType.toLowerCase().contains("amd64"))
                currentArchType = "a 64 bit";
            throw new CoreDatabaseException(dbName + " databases are not supported on " + currentArchType + " platform");
        }
    }

    /**
     * See if the shortname is included in the list of supported databases list.
     *
     * @param dbName       database brand
     * @param operation    the operation like oomvt, create, etc
     * @exception CoreDatabaseException
     */
    public static void checkDatabaseSupported(String dbName, String operation) throws CoreDatabaseException
    {
        // check if the database is supported at all
        List supportedDbs = getSupportedDatabaseNames(operation);
        Iterator it = supportedDbs.iterator();
        while (it.hasNext())
        {
            String dbType = (String) it.next();
            if (dbName.equalsIgnoreCase(dbType))
                return;
        }

        throw new CoreDatabaseException("Product does not support this database.  See Documentation for the supported database types.");
    }

    /**
     * An internal function that finds the key prefix whose "name" property matches the given database name
     *
     * @param props
     * @param dbName
     *
     * @return String the key prefix, or null if no name matches
     */
    private static String findKeyForName(CJProperties props, String dbName)
    {
        Iterator it = props.keySet().iterator();
        while (it.hasNext())
        {
            String key = (String) it.next();
            if (key.endsWith(".name"))
            {
                String name = (String) props.get(key);
                if (name.equals(dbName))
                {
                    return key.substring(0, key.lastIndexOf(".name"));
                }
            }
        }

        return null;
    }

   /**
    * <b>PLEASE NOTE:</b> This is not the preferred way of creating a set of DB Connections; instead, use <code>getDBInfoSet(system) & connectionString</code>
    * createDBInfoSet method helps to create a whole set from the database properties file<br/>
    *
    * @param dbType   - An OOTB supported database brand e.g. "SQLServerExpress" from Database Properties
    */
    public static DBInfo.Set createDBInfoSet(String dbType)
    {
        DBInfo.Set dbSet = new DBInfo.Set();
        dbSet.coreDb = createDBInfo(dbType, DBType.CORE_DB);
        dbSet.eventDb = createDBInfo(dbType, DBType.EVENT_DB);
        dbSet.trendDb = createDBInfo(dbType, DBType.TREND_DB);
        dbSet.auditDb = createDBInfo(dbType, DBType.AUDIT_DB);
        return dbSet;
    }

    /**
     * <b>PLEASE NOTE:</b> This is not the preferred way of creating a DB Connection; instead, use <code>getCoreDBInfo(system) & connectionString</code>
     * createDBInfo method helps to create a whole DBInfo object from the database properties file<br/>
     *
     * @param dbBrand - An OOTB supported database brand e.g. "SQLServerExpress"
     * @param dbType  - TREND_DB, EVENT_DB,  etc.
     */
    private static DBInfo createDBInfo(String dbBrand, DBType dbType)
    {
        return createDBInfo(dbBrand, dbType, null, null, null, null, null, null);
    }

  /**
   * Creates a DBInfo object from the given connection entries, using the connection string and driver
   * configured for the database brand.<br/>
   * @param dbBrand  - An OOTB supported database brand e.g. "Oracle"
   * @param dbType   - it can be  DBType.TREND_DB, DBType.EVENT_DB, DBType.CORE_DB or DBType.AUDIT_DB
   * @param server   - database server name
   * @param port     - database port instance
   * @param instance - database instance name
   * @param destDir  - system directory
   * @param login    - dbUser
   * @param password - dbPassword
   * @return DBInfo
   */
    public static DBInfo createDBInfo(final String dbBrand, final DBType dbType, final String server,
                                      final String port, final String instance, final String destDir, final String login, final String password)
    {
        final CJProperties props = getProperties();

        String cs = (String) props.get(dbBrand.toLowerCase() + ".cs");
        final String driver = (String) props.get(dbBrand.toLowerCase() + ".driver");
        return createDBInfo(dbBrand.toLowerCase(), dbBrand, dbType, cs, driver, server, port, instance, destDir, login, password);
    }

    private static DBInfo createDBInfo(String dbKey, String dbBrand, final DBType dbType, String dbConnStr, String dbDriver,
                                      String server, String port, String instance, String destDir, String login, String password)
    {
        final CJProperties props = getProperties();

        return new DBInfo(dbBrand, dbConnStr, dbDriver, destDir, server, port, instance,
                          login, password,
                          CJProduct.getIntProperty("db.pool.minsize", props.getIntProperty(dbKey + ".pool.minsize", 1)),
                          CJProduct.getIntProperty("db.pool.acqincrement", props.getIntProperty(dbKey + ".pool.acqincrement", 1)),
                          CJProduct.getIntProperty("db.pool.maxsize", props.getIntProperty(dbKey + ".pool.maxsize", 1)),
                          CJProduct.getIntProperty("db.pool.maxstatements", props.getIntProperty(dbKey + ".pool.maxstatements", 3)),
                          CJProduct.getIntProperty("db.pool.numhelperthreads", props.getIntProperty(dbKey + ".pool.numhelperthreads", 3)),
                          CJProduct.getIntProperty("db.pool.maxconnectionage", props.getIntProperty(dbKey + ".pool.maxconnectionage", /*seconds*/ 5*60)),
                          CJProduct.getIntProperty("db.pool.checkouttimeout", props.getIntProperty(dbKey + ".pool.checkouttimeout", 0)),
                          CJProduct.getIntProperty("db.pool.maxconnectionidletime",props.getIntProperty(dbKey + ".pool.maxconnectionidletime", 0)),
                          CJProduct.getProperty("et.default.cardinality", props.getProperty(dbKey + ".et.default.cardinality", "1:*")),
                          CJProduct.getShortProperty("et.default.codecid", props.getShortProperty(dbKey + ".et.default.codecid" , (short) 1)),
                          CJProduct.getIntProperty("et.default.codecbuffersize", props.getIntProperty(dbKey + ".et.default.codecbuffersize" , 8192)),
                          CJProduct.getBooleanProperty("et.default.codeclimitbybytes", props.getBooleanProperty(dbKey + ".et.default.codeclimitbybytes" ,true)),
                          CJProduct.getIntProperty("et.default.acqconnlocktimeout", props.getIntProperty(dbKey + ".et.default.acqconnlocktimeout" , Integer.MAX_VALUE))
        );
    }
}
