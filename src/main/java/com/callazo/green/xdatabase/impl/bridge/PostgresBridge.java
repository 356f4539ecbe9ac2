/*
 * Adapts the generic bridge to PostgreSQL: connection defaults, escape rules for E-prefixed string
 * literals, CLOB mapped to text, and auto-increment built from a per-column sequence used as the
 * column default. The same name from getSequenceNameForAutoIncrementing is used to create and drop
 * the sequence and to read its last value with currval. prepareDatabase refuses a database whose
 * encoding is not UTF8.
 */
package com.callazo.green.xdatabase.impl.bridge;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.xdatabase.impl.InsertImpl;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;
import com.callazo.green.xdatabase.impl.metadata.MetadataAccess;
import com.callazo.green.xdatabase.impl.metadata.PostgresMetadataAccessImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.hibernate.dialect.PostgreSQLDialect;

public class PostgresBridge extends Bridge {
    public PostgresBridge() {
        super(new PostgreSQLDialect());
    }

    public String getDisplayName() {
        return "PostgreSQL";
    }

    public int getDefaultPort() {
        return 5432;
    }

    public String getConnectString() {
        return "jdbc:postgresql://<host>:<port>/<instance>";
    }

    public String getDriverClass() {
        return "org.postgresql.Driver";
    }

    public MetadataAccess getMetadataAccess(Connection connection) throws SQLException {
        return new PostgresMetadataAccessImpl(connection, connInfo);
    }

    public boolean requiresExplicitDropConstraint() {
        return true;
    }

    /**
     * The two arrays line up by position: a single quote maps to two single quotes, and a
     * backslash maps to two backslashes, which the E-string syntax reads back as one.
     */
    private static final char[] escapeChars = {'\'', '\\'};
    private static final String[] escapeToStrings = {"''", "\\\\"};

    @Override
    public char[] getCharsToEscape() {
        return escapeChars;
    }

    @Override
    public String[] getStringsToEscapeTo() {
        return escapeToStrings;
    }

    /**
     * The E prefix makes PostgreSQL interpret backslash escapes inside the literal, which is why
     * backslash is in the escape set.
     */
    public String escapeStringLiteral(String val) {
        return "E"+super.escapeStringLiteral(val);
    }

    /**
     * Two statements that must run in order, since the column default names the sequence.
     * Afterwards an insert that omits the column gets the next value; with start 100 the first
     * such row gets 100.
     */
    public List<String> getAddAutoIncrementTableInstructions(ColumnDefinition columnDefinition, int start) {
        String tableName = columnDefinition.getTableDefinition().getName();
        String columnName = columnDefinition.getName();
        String sequenceName = getSequenceNameForAutoIncrementing(columnDefinition);
        return Arrays.asList("CREATE SEQUENCE "+sequenceName+" START "+start, "ALTER TABLE "+tableName+" ALTER COLUMN "+columnName+" SET DEFAULT NEXTVAL('"+sequenceName+"')");
    }

    /**
     * Returns null without an auto-increment column. IF EXISTS keeps the drop from failing when
     * the sequence is gone, and CASCADE also removes dependent objects such as the column default.
     */
    public String getPostDropAutoIncrementOnTableInstructions(TableDefinition tableDefinition) {
        if(tableDefinition.getAutoIncrementingColumn() == null)
            return null;
        return "DROP SEQUENCE IF EXISTS "+getSequenceNameForAutoIncrementing(tableDefinition.getAutoIncrementingColumn())+" CASCADE";
    }

    /**
     * Includes the full database name and the column name: database "shop", table "orders" and
     * column "id" give "seqshop_orders_id__".
     */
    public String getSequenceNameForAutoIncrementing(ColumnDefinition columnDefinition) {
        return "seq"+columnDefinition.getTableDefinition().getDatabaseDefinition().getName()+"_"+columnDefinition.getTableDefinition().getName()+"_"+columnDefinition.getName()+"__";
    }

    /**
     * Keys are not requested from the driver because the value is read back with currval instead.
     */
    public boolean shouldExplicitlyRequestGeneratedKeys() {
        return false;
    }

    /**
     * currval returns the value nextval last produced for this sequence in the current session, so
     * this must run on the insert's connection after the insert; closing the statement also closes
     * its result set.
     */
    public Number getAutoIncrementedValueAfterInsert(Connection connection, Statement originalStatement, InsertImpl insertImpl) throws DatabaseException, SQLException {
        TableDefinition tableDefinition = insertImpl.getTableDefinition();
        if(tableDefinition == null || tableDefinition.getAutoIncrementingColumn() == null)
            return null;

        Statement newStatement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        try {
            ResultSet resultSet = newStatement.executeQuery("select currval('"+getSequenceNameForAutoIncrementing(tableDefinition.getAutoIncrementingColumn())+"')");
            if(resultSet.next())
                return extractAutoIncrementValue(tableDefinition.getAutoIncrementingColumn(), resultSet);
        } finally {
            newStatement.close();
        }

        return null;
    }

    public boolean setBlobUsingBinaryStream() {
        return false;
    }

    /**
     * Looks up the database named by the connection's instance and throws if no row matches or its
     * encoding differs from UTF8, compared ignoring case.
     */
    public void prepareDatabase(Connection connection) throws SQLException {
        PreparedStatement stmt = connection.prepareStatement("select pg_encoding_to_char(encoding) from pg_database where datname = ?");
        stmt.setString(1, connInfo.getInstance());

        ResultSet rs = stmt.executeQuery();
        if(!rs.next()) {
            throw new SQLException("Could not determine the encoding for database "+connInfo.getInstance());            
        }

        String encoding = rs.getString(1);
        if(!encoding.equalsIgnoreCase("UTF8")) {
            throw new SQLException("Database was not created with the UNICODE encoding (it is using "+encoding+").  Recreate the database with the UNICODE encoding.");
        }
    }

    @Override
    public boolean isInvalidUsernameOrPasswordException(SQLException e) {
        return "28000".equals(e.getSQLState()) || "28P01".equals(e.getSQLState());
    }

    @Override
    public boolean isInvalidInstanceNameException(SQLException e) {
        return "3D000".equals(e.getSQLState());
    }

    @Override
    public String getTypeName(int sqlType, int size) {
        // Clobs map to PostgreSQL's unbounded text type
        if(sqlType == Types.CLOB) return "text";
        return super.getTypeName(sqlType, size);
    }
}
