package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.core.database.DBInfo;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The connection fields of a new system: Next is allowed only while no field of any database,
 * the main (core) one included, reports an error.
 */
class ConnectionInfoEditorFieldsTest {

    /** The server connection is validated, as for a database type that needs a connect string. */
    private static class ServerInfo implements DatabaseServerEditorField.NeedsDatabaseServerInformation {
        /**
         * Always true, so the server fields of every database are checked.
         */
        public boolean needsDatabaseServerConnectionValidation() { return true; }

        public void addNeedsDatabaseServerConnectionValidationChangeListener(EditorField.EditorFieldValueChangeObserver o) { }
    }

    @Test
    void anEmptyMainDatabaseServerKeepsTheStepInvalid() {
        ConnectionInfoEditorFields fields = new ConnectionInfoEditorFields(true);
        fields.initializeForNewDatabase(new BasicPropertiesEditor<>(true), new ServerInfo());
        // Called after initialization, once the fields it links exist.
        fields.setupSynchronization();

        // Only the main database gets an instance; the other three get servers while the main
        // server stays empty.
        fields.getDatabaseInstanceEditorField(DBInfo.Set.DBType.Core).setValue("webctrl");
        fields.getDatabaseServerEditorField(DBInfo.Set.DBType.Event).setValue("alarms.example");
        fields.getDatabaseServerEditorField(DBInfo.Set.DBType.Trend).setValue("trends.example");
        fields.getDatabaseServerEditorField(DBInfo.Set.DBType.Audit).setValue("audit.example");
        assertTrue(fields.hasErrors());

        // Filling the main server alone clears every error, so nothing else was failing.
        fields.getDatabaseServerEditorField(DBInfo.Set.DBType.Core).setValue("main.example");
        assertFalse(fields.hasErrors());
    }
}
