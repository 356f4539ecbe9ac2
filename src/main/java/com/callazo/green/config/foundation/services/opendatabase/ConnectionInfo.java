/*
 * Holds the audit, core, event and trend connection settings for one system and keeps them
 * consistent while the user edits them. Settings are loaded from the parent's system name or from
 * a directory's db.properties file. Per-type "changed" flags are computed by comparing each type
 * with the core database. Editing a core server, port or instance then copies the value to every
 * type not yet flagged, and observers are told of each copied value. Every edit reruns
 * validateFields, which records per-field validity and notifies observers only when the overall
 * error state flips.
 */
package com.callazo.green.config.foundation.services.opendatabase;

import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DBInfo.Set;
import com.callazo.green.core.database.DatabaseProperties;

import java.io.File;

public class ConnectionInfo
{
    /**
     * Observers receive the values copied from core and each change of the overall error state.
     */
    private ObserverLord<ConnectionInfoObserver> connectionInfoObserverLord = new ObserverLord<>();

    private ConnectionInfoParent connectionInfoParent;

    /**
     * Null when loading failed; validateFields and the flag initialization then return early, but
     * the getters and setters dereference it directly.
     */
    private DBInfo.Set dbInfoSet;

    /**
     * Indexed by DBType ordinal. True means that type's value differed from core when last
     * initialized or was edited directly, so later core edits no longer copy into it.
     */
    private boolean[] hasChangedServerField = new boolean[Set.DBType.values().length];
    private boolean[] hasChangedPortField = new boolean[Set.DBType.values().length];
    private boolean[] hasChangedInstanceField = new boolean[Set.DBType.values().length];
    public String databaseLogin;
    public String databasePassword;
    
    /**
     * Last overall result of validateFields, kept so observers hear only about transitions.
     */
    private boolean hasErrors = false;

    /**
     * Per-type results of the last validateFields run, read by the is...FieldValid methods.
     */
    private boolean[] isValidServer = new boolean[Set.DBType.values().length];
    private boolean[] isValidPort = new boolean[Set.DBType.values().length];
    private boolean[] isValidInstance = new boolean[Set.DBType.values().length];

    public ConnectionInfo(ConnectionInfoParent connectionInfoParent)
    {
        this.connectionInfoParent = connectionInfoParent;

        // Settings must be loaded first, because the flag initialization compares against the
        // loaded core values and skips everything when the set is null.
        updateConnectionSettings();
        initializeHasChangedConnectionStringValues();
    }

    public void addOpenDatabaseObserver(ConnectionInfoObserver observer, boolean inEventQueue)
    {
        connectionInfoObserverLord.addObserver(observer, inEventQueue);
    }

    public void removeOpenDatabaseObserver(ConnectionInfoObserver observer)
    {
        connectionInfoObserverLord.removeObserver(observer);
    }

    /**
     * Recomputes the flags and credentials from the values currently held; it does not reload
     * anything from the properties.
     */
    public void resetToOriginalValues()
    {
        initializeHasChangedConnectionStringValues();
    }

    private void initializeHasChangedConnectionStringValues()
    {
        if (dbInfoSet == null)
            return;

        // Core is compared with itself, so its flags start false. Example: core server "db1",
        // audit "db2", event "db1" leaves audit flagged, so a later core change to "db3" reaches
        // event but not audit.
        for (Set.DBType synchronizedType : Set.DBType.values())
        {
            DBInfo otherDbInfo = dbInfoSet.getDBInfo(synchronizedType);

            hasChangedServerField[synchronizedType.ordinal()] = ! areEqual(otherDbInfo.getServer(), dbInfoSet.coreDb.getServer());
            hasChangedPortField[synchronizedType.ordinal()] = ! areEqual(otherDbInfo.getPort(), dbInfoSet.coreDb.getPort());
            hasChangedInstanceField[synchronizedType.ordinal()] = ! areEqual(otherDbInfo.getInstance(), dbInfoSet.coreDb.getInstance());
        }

        // Login and password are taken from core only and shared by all types.
        databaseLogin = dbInfoSet.coreDb.getUser();
        databasePassword = dbInfoSet.coreDb.getPassword();
        
        validateFields();
    }

    /**
     * Reloads the settings for the parent's current system but leaves the changed flags as they
     * were.
     */
    public void updateConnectionSettings()
    {
        String selectedSystem = connectionInfoParent.getSystemName();
        dbInfoSet = buildConnectionSettings(selectedSystem);
        
        validateFields();
    }

    /**
     * Same as above, but the settings are read from the given directory.
     */
    public void updateConnectionSettings(File systemDirectory)
    {
        dbInfoSet = buildConnectionSettings(systemDirectory);

        validateFields();
    }

    private Set buildConnectionSettings(String selectedSystem)
    {
        DBInfo.Set dbInfoSet = new DBInfo.Set();

        // If any one of the four lookups fails, the whole set is discarded and null is returned.
        try
        {
            dbInfoSet.auditDb = DatabaseProperties.getAuditDBInfo(selectedSystem);
            dbInfoSet.coreDb = DatabaseProperties.getCoreDBInfo(selectedSystem);
            dbInfoSet.eventDb = DatabaseProperties.getEventDBInfo(selectedSystem);
            dbInfoSet.trendDb = DatabaseProperties.getTrendDBInfo(selectedSystem);

            return dbInfoSet;
        }
        catch (CoreDatabaseException e)
        {
            return null;
        }
    }

    private Set buildConnectionSettings(File systemDirectory)
    {
        // The settings file is expected directly inside the system directory under this fixed
        // name.
        File databasePropertiesFile = new File(systemDirectory, "db.properties");

        DBInfo.Set dbInfoSet = new DBInfo.Set();

        try
        {
            dbInfoSet.auditDb = DatabaseProperties.getAuditDBInfo(databasePropertiesFile);
            dbInfoSet.coreDb = DatabaseProperties.getCoreDBInfo(databasePropertiesFile);
            dbInfoSet.eventDb = DatabaseProperties.getEventDBInfo(databasePropertiesFile);
            dbInfoSet.trendDb = DatabaseProperties.getTrendDBInfo(databasePropertiesFile);

            return dbInfoSet;
        }
        catch (CoreDatabaseException e)
        {
            return null;
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and a single null is unequal to anything.
     */
    public boolean areEqual(String string1, String string2)
    {
        if ((string1 == null) || (string2 == null))
        {
            return (string2 == string1);
        }

        return string1.equals(string2);
    }

    /**
     * These getters assume a set was loaded successfully.
     */
    public String getServerField(Set.DBType type)
    {
        return dbInfoSet.getDBInfo(type).getServer();
    }

    public String getPortField(Set.DBType type)
    {
        return dbInfoSet.getDBInfo(type).getPort();
    }

    public String getInstanceField(Set.DBType type)
    {
        return dbInfoSet.getDBInfo(type).getInstance();
    }

    public boolean isServerFieldValid(Set.DBType type)
    {
        return isValidServer[type.ordinal()];
    }

    public boolean isPortFieldValid(Set.DBType type)
    {
        return isValidPort[type.ordinal()];
    }

    public boolean isInstanceFieldValid(Set.DBType type)
    {
        return isValidInstance[type.ordinal()];
    }

    public String getDatabaseLogin()
    {
        return databaseLogin;
    }

    public void setDatabaseLogin(String databaseLogin)
    {
        // Unchanged values are a no-op; a null argument throws on equals. The value is written to
        // every type, with no validation or notification.
        if (databaseLogin.equals(this.databaseLogin))
            return;
        
        this.databaseLogin = databaseLogin;
        
        for (Set.DBType synchronizedType : Set.DBType.values())
        {
            dbInfoSet.getDBInfo(synchronizedType).setUser(this.databaseLogin);
        }
    }

    public String getDatabasePassword()
    {
        return databasePassword;
    }

    public void setDatabasePassword(String databasePassword)
    {
        if (databasePassword.equals(this.databasePassword))
            return;
        
        this.databasePassword = databasePassword;

        for (Set.DBType synchronizedType : Set.DBType.values())
        {
            dbInfoSet.getDBInfo(synchronizedType).setPassword(this.databasePassword);
        }
    }

    public void setServerField(final Set.DBType type, String newValueOriginal)
    {
        // Trimming before the comparison means " db1 " counts as unchanged when the stored value
        // is "db1".
        final String newValue = newValueOriginal.trim();

        if (newValue.equals(dbInfoSet.getDBInfo(type).getServer()))
            return;

        // Flagging happens for any type edited directly, so that type stops following core until
        // the flags are reset. For core itself, the flag makes the copy loop skip core.
        hasChangedServerField[type.ordinal()] = true;
        dbInfoSet.getDBInfo(type).setServer(newValue);

        if (type == Set.DBType.Core)
            synchronizeServerField(newValue);
        
        validateFields();
    }

    /**
     * The copied types keep their flags false, so later core edits keep reaching them. Observers
     * are notified only for types whose value actually changes, and never for the field that was
     * edited.
     */
    private void synchronizeServerField(final String newValue)
    {
        for (final Set.DBType synchronizedType : Set.DBType.values())
        {
            if (hasChangedServerField[synchronizedType.ordinal()])
                continue;

            if (! newValue.equals(dbInfoSet.getDBInfo(synchronizedType).getServer()))
            {
                dbInfoSet.getDBInfo(synchronizedType).setServer(newValue);

                connectionInfoObserverLord.notifyObservers(new ObserverLord.ObserverNotification<ConnectionInfoObserver>()
                {
                    @Override
                    public void notify(ConnectionInfoObserver observer)
                    {
                        observer.updateServerField(synchronizedType, newValue);
                    }
                });
            }
        }
    }

    /**
     * Same pattern as setServerField, applied to ports.
     */
    public void setPortField(final Set.DBType type, String newValueOriginal)
    {
        final String newValue = newValueOriginal.trim();

        if (newValue.equals(dbInfoSet.getDBInfo(type).getPort()))
            return;

        hasChangedPortField[type.ordinal()] = true;
        dbInfoSet.getDBInfo(type).setPort(newValue);

        if (type == Set.DBType.Core)
            synchronizePort(newValue);
        
        validateFields();
    }

    /**
     * Mirrors synchronizeServerField for ports.
     */
    private void synchronizePort(final String newValue)
    {
        for (final Set.DBType synchronizedType : Set.DBType.values())
        {
            if (hasChangedPortField[synchronizedType.ordinal()])
                continue;

            if (! newValue.equals(dbInfoSet.getDBInfo(synchronizedType).getPort()))
            {
                dbInfoSet.getDBInfo(synchronizedType).setPort(newValue);

                connectionInfoObserverLord.notifyObservers(new ObserverLord.ObserverNotification<ConnectionInfoObserver>()
                {
                    @Override
                    public void notify(ConnectionInfoObserver observer)
                    {
                        observer.updatePortField(synchronizedType, newValue);
                    }
                });
            }
        }
    }

    /**
     * Same pattern as setServerField, applied to instances.
     */
    public void setInstanceField(final Set.DBType type, String newValueOriginal)
    {
        final String newValue = newValueOriginal.trim();

        if (newValue.equals(dbInfoSet.getDBInfo(type).getInstance()))
            return;

        hasChangedInstanceField[type.ordinal()] = true;
        dbInfoSet.getDBInfo(type).setInstance(newValue);

        if (type == Set.DBType.Core)
            synchronizeInstance(newValue);
        
        validateFields();
    }

    /**
     * Mirrors synchronizeServerField for instances.
     */
    private void synchronizeInstance(final String newValue)
    {
        for (final Set.DBType synchronizedType : Set.DBType.values())
        {
            if (hasChangedInstanceField[synchronizedType.ordinal()])
                continue;

            if (! newValue.equals(dbInfoSet.getDBInfo(synchronizedType).getInstance()))
            {
                dbInfoSet.getDBInfo(synchronizedType).setInstance(newValue);

                connectionInfoObserverLord.notifyObservers(new ObserverLord.ObserverNotification<ConnectionInfoObserver>()
                {
                    @Override
                    public void notify(ConnectionInfoObserver observer)
                    {
                        observer.updateInstanceField(synchronizedType, newValue);
                    }
                });
            }
        }
    }

    public Set getDbInfoSet()
    {
        return dbInfoSet;
    }

    public boolean hasErrors()
    {
        return hasErrors;
    }

    /**
     * Server and instance must be non-blank for every type; a port is required only when a default
     * port is configured for the database type. Any failure sets hasErrors.
     */
    protected void validateFields()
    {
        if (dbInfoSet == null)
            return;
        
        boolean hasNewErrors = false;
        boolean currentValue = false;
        boolean portRequired = isPortRequired();

        for (Set.DBType dbType : Set.DBType.values())
        {
            currentValue =  ! isEmpty(getServerField(dbType));
            isValidServer[dbType.ordinal()] = currentValue;

            if (! currentValue)
                hasNewErrors = true;
            
            currentValue = ! isEmpty(getInstanceField(dbType));
            isValidInstance[dbType.ordinal()] = currentValue;

            if (! currentValue)
                hasNewErrors = true;
            
            // Without a configured default, every port counts as valid, including an empty one.
            if (portRequired)
            {
                currentValue = ! isEmpty(getPortField(dbType));
            }
            else
            {
                currentValue = true;
                isValidPort[dbType.ordinal()] = true;
            }
            
            isValidPort[dbType.ordinal()] = currentValue;
            if (! currentValue)
                hasNewErrors = true;
        }
        
        boolean originallyHadErrors = hasErrors;
        hasErrors = hasNewErrors;
        
        // Example: all fields valid, then one server is cleared. hasErrors goes from false to true
        // and observers get one validationChanged call. Further blank edits bring no new call
        // until everything is valid again.
        if (hasNewErrors != originallyHadErrors)
        {
            connectionInfoObserverLord.notifyObservers(new ObserverLord.ObserverNotification<ConnectionInfoObserver>()
            {
                @Override
                public void notify(ConnectionInfoObserver observer)
                {
                    observer.validationChanged();
                }
            });
        }
    }

    /**
     * Null, empty and whitespace-only values all count as empty.
     */
    private boolean isEmpty(String field)
    {
        if (field == null)
            return true;
        
        return field.trim().length() == 0;
    }

    /**
     * A port is required exactly when the properties hold a default port for the current database
     * type.
     */
    public boolean isPortRequired()
    {
        String defaultPort = getDefaultPort();
        return (defaultPort != null);
    }

    public String getDefaultPort()
    {
        String type = connectionInfoParent.getDatabaseType();

        // Example: a database type "MyDb" gives the key "mydb.port.default". A missing key yields
        // null, and then no port is required.
        String propertyName = type.toLowerCase() + ".port.default";
        return (String) DatabaseProperties.getProperties().get(propertyName);
    }

    /**
     * The update methods receive values copied from core into other types. validationChanged fires
     * when hasErrors flips.
     */
    public static interface ConnectionInfoObserver
    {
        public void updateInstanceField(Set.DBType type, String value);
        public void updatePortField(Set.DBType type, String value);
        public void updateServerField(Set.DBType type, String value);
        public void validationChanged();
    }

    /**
     * Supplies the system name used to load the settings and the database type used for the
     * default-port lookup.
     */
    public interface ConnectionInfoParent
    {
        String getSystemName();
        String getDatabaseType();
    }
}
