/*
 * Adapts the generic bridge to Oracle: connection defaults, Unicode column types through a
 * customised Hibernate dialect, and the SQL text used for booleans, drops and auto-increment
 * columns. Auto-increment is built from a sequence plus a BEFORE INSERT trigger whose names both
 * come from getAutoIncrementingSuffix, so creation, dropping and value lookup use the same
 * identifiers. After an insert, the new key is found by taking the ROWID from the generated keys
 * and selecting the column for that row.
 */
package com.callazo.green.xdatabase.impl.bridge;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.xdatabase.impl.InsertImpl;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;
import com.callazo.green.xdatabase.impl.metadata.MetadataAccess;
import com.callazo.green.xdatabase.impl.metadata.OracleMetadataAccessImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import oracle.sql.ROWID;

import org.hibernate.dialect.Oracle9iDialect;

public class OracleBridge extends Bridge {

    /**
     * Replaces the dialect's plain character types with the national (N-prefixed) ones, so text
     * columns are created as nchar, nvarchar2 and nclob.
     */
    private static class OracleUnicodeDialect extends Oracle9iDialect
    {
        OracleUnicodeDialect()
        {
            registerColumnType(Types.CHAR, "nchar(1)" );
            // In Hibernate this mapping covers VARCHAR lengths up to 4000, and $l is replaced by
            // the requested length, so a length of 200 becomes nvarchar2(200).
            registerColumnType(Types.VARCHAR, 4000, "nvarchar2($l)" );
            registerColumnType(Types.CLOB, "nclob" );
        }
    }

    /**
     * The driver properties are set on the JVM-wide System properties, so they affect every Oracle
     * connection opened later in the process, not only those made through this bridge.
     */
    public OracleBridge() {
        super(new OracleUnicodeDialect());
        ClassLoader cl = OracleUnicodeDialect.class.getClassLoader();
        System.out.println(cl);
        System.getProperties().setProperty("oracle.jdbc.convertNcharLiterals", "true");
        System.getProperties().setProperty("oracle.jdbc.J2EE13Compliant", "true");
    }

    public String getDisplayName() {
        return "Oracle";
    }

    public int getDefaultPort() {
        return 1521;
    }

    public String getConnectString() {
        return "jdbc:oracle:thin:@<host>:<port>:<instance>";
    }

    public String getDriverClass() {
        return "oracle.jdbc.driver.OracleDriver";
    }
    
    public MetadataAccess getMetadataAccess(Connection connection) throws SQLException {
        return new OracleMetadataAccessImpl(connection, connInfo);
    }

    public boolean requiresExplicitDropConstraint() {
        return true;
    }

    /**
     * Appended to DROP TABLE so the dropped table skips the recycle bin.
     */
    public String getExtraEndDropTableString() {
        return " purge";
    }

    /**
     * Booleans are written as 1 and 0 because they are stored in numeric columns.
     */
    public String getStringForBooleanLiteral(boolean value) {
        return value ? "1" : "0";
    }

    public boolean supportsBooleanExpressionEquals() {
        return false;
    }

    public boolean areBooleansStoredAsNumeric() {
        return true;
    }

    /**
     * Returns two statements that must run in order, since the trigger body reads the sequence's
     * NEXTVAL. The trigger overwrites the column on every inserted row, so a value supplied in the
     * INSERT is replaced; with start 1 the first row gets 1.
     */
    public List<String> getAddAutoIncrementTableInstructions(ColumnDefinition columnDefinition, int start) {
        String sequenceName = getSequenceNameForAutoIncrementing(columnDefinition);
        String triggerName = getTriggerNameForAutoIncrementing(columnDefinition);

        return Arrays.asList("CREATE SEQUENCE "+sequenceName+" START WITH "+start+" INCREMENT BY 1 NOMAXVALUE",
                "CREATE OR REPLACE TRIGGER "+triggerName+" " +
                        "BEFORE INSERT " +
                        "ON "+columnDefinition.getTableDefinition().getName()+" " +
                        "REFERENCING NEW AS NEW " +
                        "FOR EACH ROW " +
                        "BEGIN " +
                        "SELECT "+sequenceName+ ".NEXTVAL " +
                        "INTO :NEW."+columnDefinition.getName()+" " +
                        "FROM DUAL; " +
                        "END;");
    }

    /**
     * Returns null when there is nothing extra to run. The name is upper-cased because Oracle
     * lists unquoted identifiers in upper case in user_sequences; the loop drops the sequence only
     * if that lookup finds it, so a missing sequence raises no error.
     */
    public String getPostDropAutoIncrementOnTableInstructions(TableDefinition tableDefinition) {
        if(tableDefinition.getAutoIncrementingColumn() == null)
            return null;
        String sequence = getSequenceNameForAutoIncrementing(tableDefinition.getAutoIncrementingColumn()).toUpperCase();
        return "BEGIN " +
                "FOR x IN (SELECT sequence_name FROM user_sequences WHERE sequence_name = '"+sequence+"')" +
                " LOOP EXECUTE IMMEDIATE 'DROP SEQUENCE '||x.sequence_name; END LOOP;" +
                " END;";
    }

    public String getSequenceNameForAutoIncrementing(ColumnDefinition columnDefinition) {
        return "s"+getAutoIncrementingSuffix(columnDefinition);
    }

    /**
     * Keeps only the first seven characters of the database name and leaves out the column name:
     * database "inventorydb" and table "items" give "invento_items__", hence sequence
     * "sinvento_items__" and trigger "tinvento_items__".
     */
    private String getAutoIncrementingSuffix(ColumnDefinition columnDefinition) {
        String databaseName = columnDefinition.getTableDefinition().getDatabaseDefinition().getName();
        databaseName = databaseName.substring(0, Math.min(7, databaseName.length()));

        return databaseName+"_"+
                columnDefinition.getTableDefinition().getName() + "__";
    }

    public String getTriggerNameForAutoIncrementing(ColumnDefinition columnDefinition) {
        return "t"+getAutoIncrementingSuffix(columnDefinition);
    }

    /**
     * Returns null when there is no table definition, no auto-increment column, no generated-keys
     * result set, or an empty one. The first key is cast straight to ROWID, and its result set is
     * closed before a separate forward-only statement selects the column for that ROWID.
     */
    public Number getAutoIncrementedValueAfterInsert(Connection connection, Statement originalStatement, InsertImpl insertImpl) throws DatabaseException, SQLException {
        TableDefinition tableDefinition = insertImpl.getTableDefinition();
        if(tableDefinition == null || tableDefinition.getAutoIncrementingColumn() == null)
            return null;

        ResultSet generatedKeysResultSet = originalStatement.getGeneratedKeys();
        if(generatedKeysResultSet == null)
            return null;

        ROWID row;
        try {
            if(!generatedKeysResultSet.next())
                return null;

            row = (ROWID) generatedKeysResultSet.getObject(1);
        } finally {
            generatedKeysResultSet.close();
        }

        String selectStatment = "SELECT "+tableDefinition.getAutoIncrementingColumn().getName()+" from "+tableDefinition.getName()+" where ROWID = '"+ row.stringValue()+"'";
        Statement newStatement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        try {
            if(newStatement.execute(selectStatment)) {
                ResultSet rowIDResultSet = newStatement.getResultSet();
                try {
                    if(rowIDResultSet.next())
                        return extractAutoIncrementValue(tableDefinition.getAutoIncrementingColumn(), rowIDResultSet);
                } finally {
                    rowIDResultSet.close();
                }
            }
        } finally {
            newStatement.close();
        }

        return null;
    }

    /**
     * The N prefix marks a national character literal, matching the national column types and the
     * convertNcharLiterals property set in the constructor.
     */
    public String escapeStringLiteral(String val) {
        return "N"+super.escapeStringLiteral(val);
    }

    public boolean isInvalidUsernameOrPasswordException(SQLException e) {
        return e.getErrorCode() == 1017;
    }

    public boolean isInvalidInstanceNameException(SQLException e) {
        return e.getMessage().contains("ORA-12505");
    }
}
