/*
 * Holds the connection editor fields for a system. Each database type has its own server, port and
 * instance field, indexed by the type's ordinal, and one login and password pair is shared by all
 * types. Fields are created in the constructor, then initialized against a properties editor,
 * optionally synchronized so that the other types follow the first, and registered with an error
 * observer. Values come in from stored database properties through updateConnectionSettings and go
 * out through fillInDatabaseInfo or buildDBInfo, where the shared login and password are copied
 * onto every type.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.config.foundation.DatabaseInfo;
import com.callazo.green.config.foundation.properties.fields.EditorFieldErrorObserverLord;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

public class ConnectionInfoEditorFields {
    /**
     * Each array has one slot per DBType constant, and slot i belongs to the constant whose
     * ordinal is i; every lookup goes through ordinal().
     */
    private DatabaseServerEditorField[] databaseServerEditorFields;
    private DatabasePortEditorField[] databasePortEditorFields;
    private DatabaseInstanceEditorField[] databaseInstanceEditorFields;
    private DatabaseLoginEditorField databaseLoginEditorField;
    private DatabasePasswordEditorField databasePasswordEditorField;

    public ConnectionInfoEditorFields(boolean isEnabled) {
        instantiateFields(isEnabled);
    }

    /**
     * Array lengths come from DBType.values(), so a new enum constant gets its own fields with no
     * change here. isEnabled is passed to every field.
     */
    private void instantiateFields(boolean isEnabled) {
        int numDatabases = DBInfo.Set.DBType.values().length;
        databaseServerEditorFields = new DatabaseServerEditorField[numDatabases];
        databasePortEditorFields = new DatabasePortEditorField[numDatabases];
        databaseInstanceEditorFields = new DatabaseInstanceEditorField[numDatabases];
        for (int i = 0; i < numDatabases; i++) {
            databaseServerEditorFields[i] = new DatabaseServerEditorField(isEnabled);
            databasePortEditorFields[i] = new DatabasePortEditorField(isEnabled);
            databaseInstanceEditorFields[i] = new DatabaseInstanceEditorField(isEnabled);
        }
        databaseLoginEditorField = new DatabaseLoginEditorField(isEnabled);
        databasePasswordEditorField = new DatabasePasswordEditorField(isEnabled);
    }


    /**
     * Must run after construction and before the fields are used. Every field starts from an empty
     * original value, and the per-type fields also receive the callback they use to decide whether
     * a server connection needs validating.
     */
    public void initializeForNewDatabase(PropertiesEditor propertiesEditor, DatabaseServerEditorField.NeedsDatabaseServerInformation needsDatabaseServerInformation) {
        int numDatabases = DBInfo.Set.DBType.values().length;
        for (int i = 0; i < numDatabases; i++) {
            databaseServerEditorFields[i].initialize("", propertiesEditor, needsDatabaseServerInformation);
            databasePortEditorFields[i].initialize("", propertiesEditor, needsDatabaseServerInformation);
            databaseInstanceEditorFields[i].initialize("", propertiesEditor, needsDatabaseServerInformation);
        }
        databaseLoginEditorField.initialize("", propertiesEditor);
        databasePasswordEditorField.initialize("", propertiesEditor);
    }

    /**
     * Performs the same empty-value initialization as initializeForNewDatabase. Values for an
     * existing system are loaded separately, through updateConnectionSettings.
     */
    public void initializeForOpenDatabase(PropertiesEditor propertiesEditor, DatabaseServerEditorField.NeedsDatabaseServerInformation needsDatabaseServerInformation) {
        int numDatabases = DBInfo.Set.DBType.values().length;
        for (int i = 0; i < numDatabases; i++) {
            databaseServerEditorFields[i].initialize("", propertiesEditor, needsDatabaseServerInformation);
            databasePortEditorFields[i].initialize("", propertiesEditor, needsDatabaseServerInformation);
            databaseInstanceEditorFields[i].initialize("", propertiesEditor, needsDatabaseServerInformation);
        }
        databaseLoginEditorField.initialize("", propertiesEditor);
        databasePasswordEditorField.initialize("", propertiesEditor);
    }

    /**
     * Slot 0, the first DBType constant, is the source: each other type's server, port and
     * instance field observes the matching slot-0 field and copies its value when it changes. Slot
     * 0 is read unconditionally, so at least one constant must exist. For instance fields, a later
     * setValue that changes the follower's value detaches it.
     */
    public void setupSynchronization() {
        int numDatabases = DBInfo.Set.DBType.values().length;
        DatabaseServerEditorField coreDatabaseServerEditorField = databaseServerEditorFields[0];
        DatabasePortEditorField coreDatabasePortEditorField = databasePortEditorFields[0];
        DatabaseInstanceEditorField coreDatabaseInstanceEditorField = databaseInstanceEditorFields[0];
        for (int i = 1; i < numDatabases; i++) {
            databaseServerEditorFields[i].synchronizeWith(coreDatabaseServerEditorField);
            databasePortEditorFields[i].synchronizeWith(coreDatabasePortEditorField);
            databaseInstanceEditorFields[i].synchronizeWith(coreDatabaseInstanceEditorField);
        }
    }

    /**
     * Indexes by the type's ordinal, so a null type throws NullPointerException.
     */
    public DatabaseServerEditorField getDatabaseServerEditorField(DBInfo.Set.DBType databaseType) {
        return databaseServerEditorFields[databaseType.ordinal()];
    }

    public DatabasePortEditorField getDatabasePortEditorField(DBInfo.Set.DBType databaseType) {
        return databasePortEditorFields[databaseType.ordinal()];
    }

    public DatabaseInstanceEditorField getDatabaseInstanceEditorField(DBInfo.Set.DBType databaseType) {
        return databaseInstanceEditorFields[databaseType.ordinal()];
    }

    public DatabaseLoginEditorField getDatabaseLoginEditorField() {
        return databaseLoginEditorField;
    }

    public DatabasePasswordEditorField getDatabasePasswordEditorField() {
        return databasePasswordEditorField;
    }

    /**
     * Login and password are checked first, then the server, port and instance fields of every
     * database type.
     */
    public boolean hasErrors() {
        if (databaseLoginEditorField.getError() != null) {
            return true;
        } else if (databasePasswordEditorField.getError() != null) {
            return true;
        }

        int numDatabases = DBInfo.Set.DBType.values().length;
        for (int i = 0; i < numDatabases; i++) {
            if (databaseServerEditorFields[i].getError() != null) {
                return true;
            } else if (databasePortEditorFields[i].getError() != null) {
                return true;
            } else if (databaseInstanceEditorFields[i].getError() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each type gets its own server, port and instance. Login and password are set once, since one
     * pair serves all types.
     */
    public void fillInDatabaseInfo(DatabaseInfo databaseInfo) {
        DBInfo.Set.DBType[] databaseTypes = DBInfo.Set.DBType.values();
        for (int i = 0; i < databaseTypes.length; i++) {
            DBInfo.Set.DBType databaseType = databaseTypes[i];
            int ordinal = databaseType.ordinal();
            databaseInfo.setServer(databaseType, databaseServerEditorFields[ordinal].getValue());
            databaseInfo.setPort(databaseType, databasePortEditorFields[ordinal].getValue());
            databaseInfo.setInstance(databaseType, databaseInstanceEditorFields[ordinal].getValue());
        }
        databaseInfo.setDbLogin(databaseLoginEditorField.getValue());
        databaseInfo.setDbPassword(databasePasswordEditorField.getValue());
    }

    /**
     * Registers the fields type by type in DBType order (server, port, then instance), then the
     * shared login and password last, so the observer sees every field this class owns.
     */
    public void addFieldsToErrorObserverLord(EditorFieldErrorObserverLord errorObserverLord) {
        DBInfo.Set.DBType[] databaseTypes = DBInfo.Set.DBType.values();
        for (int i = 0; i < databaseTypes.length; i++) {
            DBInfo.Set.DBType databaseType = databaseTypes[i];
            int ordinal = databaseType.ordinal();
            errorObserverLord.addEditorField(databaseServerEditorFields[ordinal]);
            errorObserverLord.addEditorField(databasePortEditorFields[ordinal]);
            errorObserverLord.addEditorField(databaseInstanceEditorFields[ordinal]);
        }
        errorObserverLord.addEditorField(databaseLoginEditorField);
        errorObserverLord.addEditorField(databasePasswordEditorField);
    }

    /**
     * With a directory, each type's server, port and instance are loaded from the database
     * properties found there. With a null directory, every field, including login and password, is
     * set to an empty string.
     */
    public void updateConnectionSettings(String serverDirectory) {

        DBInfo.Set dbInfoSet = new DBInfo.Set();

        if (serverDirectory != null) {
            try {
                // All four lookups run before any field changes. If one throws
                // CoreDatabaseException, the exception is caught and every field keeps its
                // previous value.
                dbInfoSet.auditDb = DatabaseProperties.getAuditDBInfo(serverDirectory);
                dbInfoSet.coreDb = DatabaseProperties.getCoreDBInfo(serverDirectory);
                dbInfoSet.eventDb = DatabaseProperties.getEventDBInfo(serverDirectory);
                dbInfoSet.trendDb = DatabaseProperties.getTrendDBInfo(serverDirectory);

                initializeSettings(dbInfoSet.auditDb, DBInfo.Set.DBType.Audit);
                initializeSettings(dbInfoSet.coreDb, DBInfo.Set.DBType.Core);
                initializeSettings(dbInfoSet.eventDb, DBInfo.Set.DBType.Event);
                initializeSettings(dbInfoSet.trendDb, DBInfo.Set.DBType.Trend);

                // The shared login and password are taken from the core database's entry only.
                databaseLoginEditorField.setValue(dbInfoSet.coreDb.getUser());
                databasePasswordEditorField.setValue(dbInfoSet.coreDb.getPassword());
            } catch (CoreDatabaseException e) {
                // ignore
            }
        } else {
            initializeSettingsToDefaults(DBInfo.Set.DBType.Audit);
            initializeSettingsToDefaults(DBInfo.Set.DBType.Core);
            initializeSettingsToDefaults(DBInfo.Set.DBType.Event);
            initializeSettingsToDefaults(DBInfo.Set.DBType.Trend);

            databaseLoginEditorField.setValue("");
            databasePasswordEditorField.setValue("");
        }
    }

    /**
     * Writes one type's stored server, port and instance into the fields at that type's ordinal.
     * For the instance field, a setValue that changes the value also ends its synchronization with
     * slot 0.
     */
    private void initializeSettings(DBInfo dbInfo, DBInfo.Set.DBType dbType) {
        int ordinal = dbType.ordinal();
        databaseServerEditorFields[ordinal].setValue(dbInfo.getServer());
        databasePortEditorFields[ordinal].setValue(dbInfo.getPort());
        databaseInstanceEditorFields[ordinal].setValue(dbInfo.getInstance());
    }

    private void initializeSettingsToDefaults(DBInfo.Set.DBType dbType) {
        int ordinal = dbType.ordinal();
        databaseServerEditorFields[ordinal].setValue("");
        databasePortEditorFields[ordinal].setValue("");
        databaseInstanceEditorFields[ordinal].setValue("");
    }

    /**
     * Starts from the properties stored under systemDir for each database type. It then overwrites
     * server, port, instance, user, password and system directory with the current field values,
     * leaving any other settings of those DBInfo objects as loaded. If any lookup throws
     * CoreDatabaseException, it prints the stack trace and returns null.
     */
    public DBInfo.Set buildDBInfo(String systemDir) {
        DBInfo.Set dbInfoSet = new DBInfo.Set();
        try {
            dbInfoSet.auditDb = DatabaseProperties.getAuditDBInfo(systemDir);
            dbInfoSet.coreDb = DatabaseProperties.getCoreDBInfo(systemDir);
            dbInfoSet.eventDb = DatabaseProperties.getEventDBInfo(systemDir);
            dbInfoSet.trendDb = DatabaseProperties.getTrendDBInfo(systemDir);

            setDBInfo(dbInfoSet.auditDb, DBInfo.Set.DBType.Audit, systemDir);
            setDBInfo(dbInfoSet.coreDb, DBInfo.Set.DBType.Core, systemDir);
            setDBInfo(dbInfoSet.eventDb, DBInfo.Set.DBType.Event, systemDir);
            setDBInfo(dbInfoSet.trendDb, DBInfo.Set.DBType.Trend, systemDir);

            return dbInfoSet;
        } catch (CoreDatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every type's DBInfo receives the same login and password, so all four databases are given
     * one account.
     */
    private void setDBInfo(DBInfo dbInfo, DBInfo.Set.DBType databaseType, String systemDir) {
        int ordinal = databaseType.ordinal();
        dbInfo.setServer(databaseServerEditorFields[ordinal].getValue());
        dbInfo.setPort(databasePortEditorFields[ordinal].getValue());
        dbInfo.setInstance(databaseInstanceEditorFields[ordinal].getValue());
        dbInfo.setUser(databaseLoginEditorField.getValue());
        dbInfo.setPassword(databasePasswordEditorField.getValue());
        dbInfo.setSystemDir(systemDir);
    }
}
