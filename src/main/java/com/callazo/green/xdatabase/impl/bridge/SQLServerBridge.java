/*
 * Adapts the generic bridge to SQL Server. The nested Hibernate dialect maps VARCHAR, CHAR and
 * CLOB columns to Unicode national types. postConnectInit reads the database's default collation
 * and the server's list of collations, and initCollations derives a case-sensitive and a
 * case-insensitive collation from them. handleStringEq and handleStringIn append these collations
 * to string comparisons, so one of those init methods must run first; otherwise the SQL reads
 * "COLLATE null". The remaining methods return fixed choices for the driver, connection string,
 * function mappings, literals and error states.
 */
package com.callazo.green.xdatabase.impl.bridge;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.xdatabase.impl.FuncName;
import com.callazo.green.xdatabase.impl.SQLTypeCollector;
import com.callazo.green.xdatabase.impl.SQLTypeImpl;
import com.callazo.green.xdatabase.impl.SQLTypeVisitor;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.metadata.MetadataAccess;
import com.callazo.green.xdatabase.impl.metadata.SQLServerMetadataAccessImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.dialect.SQLServerDialect;

public class SQLServerBridge extends Bridge {
    /**
     * Hibernate puts the column length in place of $l, so a 50-character VARCHAR column becomes
     * nvarchar(50).
     */
    private static class SQLServerUnicodeDialect extends SQLServerDialect {
        SQLServerUnicodeDialect() {
            registerColumnType(Types.VARCHAR, "nvarchar($l)");
            registerColumnType(Types.CHAR, "nchar(1)");
            registerColumnType(Types.CLOB, "ntext");
            registerColumnType(Types.BIGINT, "bigint");
            registerColumnType(Types.BIT, "bit");
        }
    }

    /**
     * Filled by initCollations and read by the string comparison handlers; both fields stay null
     * until one of the init methods runs.
     */
    private String csCollation;
    private String ciCollation;

    @Override
    public void postConnectInit() throws SQLException {
        Connection connection = null;

        try {
            connection = getConnection();

            // The instance name from the connection info is passed as the database name, so the
            // collation read is that database's default collation.
            PreparedStatement collationStmt = connection.prepareStatement("SELECT DATABASEPROPERTYEX(?,'Collation')");
            collationStmt.setString(1, connInfo.getInstance());
            ResultSet rs = collationStmt.executeQuery();
            // If no row comes back, the SQLException thrown here is caught below and rethrown as
            // "Error reading collation types", with this one as its cause.
            if (!rs.next()) throw new SQLException("Can't read default collation");
            String defaultCollation = rs.getString(1);
            rs.close();
            collationStmt.close();

            Statement stmt = connection.createStatement();
            // fn_helpcollations lists every collation the server supports; initCollations uses the
            // list to check that the derived names exist.
            rs = stmt.executeQuery("SELECT name from ::fn_helpcollations()");
            List<String> allCollations = new ArrayList<String>();
            while (rs.next()) {
                allCollations.add(rs.getString(1));
            }
            initCollations(defaultCollation, allCollations);
        } catch (SQLException e) {
            SQLException n = new SQLException("Error reading collation types");
            n.initCause(e);
            throw n;
        }
        finally {
            // The connection is closed on both success and failure, so it is only held for the
            // length of this lookup.
            if (connection != null) connection.close();
        }
    }

    /**
     * For "SQL_Latin1_General_CP1_CI_AS", the case-sensitive name becomes
     * "SQL_Latin1_General_CP1_CS_AS" and the case-insensitive name stays unchanged. If either
     * derived name is not in the server list, as with an empty result for an unrecognised name,
     * both fall back to the Latin1_General pair together.
     */
    void initCollations(String currentCollation, List<String> allCollations) {
        csCollation = determineCSCollation(currentCollation);
        ciCollation = determineCICollation(currentCollation);

        if (!allCollations.contains(csCollation) || !allCollations.contains(ciCollation)) {
            csCollation = "Latin1_General_CS_AS";
            ciCollation = "Latin1_General_CI_AS";
        }
    }

    /**
     * The _BIN check comes first, so "Latin1_General_BIN" becomes "Latin1_General_CI_AS" and
     * "Latin1_General_CS_AS" becomes "Latin1_General_CI_AS". A name with none of the three markers
     * yields an empty string. replace changes every occurrence, not just the first.
     */
    static String determineCICollation(String currentCollation) {
        String result = "";
        if (currentCollation.endsWith("_BIN")) {
            result=currentCollation.replace("_BIN","_CI_AS");
        }
        else if (currentCollation.indexOf("_CI") != -1) {
            result = currentCollation;
        }
        else if (currentCollation.indexOf("_CS") != -1) {
            result=currentCollation.replace("_CS", "_CI");
        }
        return result;
    }

    /**
     * The three ifs are independent, so a later match overwrites an earlier one.
     * "Latin1_General_CI_AS" becomes "Latin1_General_CS_AS", while names containing _CS or ending
     * in _BIN are kept as they are.
     */
    static String determineCSCollation(String currentCollation) {
        String result = "";
        if (currentCollation.endsWith("_BIN")) {
            result = currentCollation;
        }
        if (currentCollation.indexOf("_CS") != -1) {
            result =  currentCollation;
        }
        if (currentCollation.indexOf("_CI") != -1) {
            result =  currentCollation.replace("_CI","_CS");
        }
        return result;
    }

    String getCSCollation() { return csCollation; }

    String getCICollation() { return ciCollation; }

    public SQLServerBridge() {
        super(new SQLServerUnicodeDialect());
    }

    public String getDisplayName() {
        return "SQLServer";
    }

    public int getDefaultPort() {
        return 1433;
    }

    public String getConnectString() {
        return "jdbc:jtds:sqlserver://<host>:<port>/<instance>";
    }

    public String getDriverClass() {
        return "net.sourceforge.jtds.jdbc.Driver";
    }

    protected void mapFunctions() {
        super.mapFunctions();
        // The second argument 0 rounds to zero decimal places, which makes ROUND a
        // round-to-integer function.
        addFunction(FuncName.ROUND, "ROUND($1,0)");
        // SQL Server averages an integer column as an integer; the cast keeps the fraction.
        addFunction(FuncName.AVG, "AVG(CAST($1 AS FLOAT))");
    }

    public MetadataAccess getMetadataAccess(Connection connection) throws SQLException {
        return new SQLServerMetadataAccessImpl(connection, connInfo);
    }

    public boolean requiresExplicitDropConstraint() {
        return true;
    }

    public boolean truncatesWhenCastingToInt() {
        return true;
    }

    public String getStringForBooleanLiteral(final boolean value) {
        // Booleans are written as 1 or 0, which matches areBooleansStoredAsNumeric returning true.
        return value?"1":"0";
    }

    public boolean supportsBooleanExpressionEquals() {
        return false;
    }

    public boolean areBooleansStoredAsNumeric() {
        return true;
    }

    public String getAutoIncrementOnColumnDefinitionText(final ColumnDefinition columnDefinition) {
        // The identity seed is 1 and the increment is 1, whatever the column definition says.
        return " IDENTITY(1,1)";
    }

    @Override
    public void handleStringEq(SQLTypeImpl<?> node, SQLTypeVisitor visitor, SQLTypeCollector collector, final boolean ignoreCase) throws DatabaseException {
        // Assumes the node has at least two children; with fewer, get throws
        // IndexOutOfBoundsException.
        SQLTypeImpl<?> child1 = (SQLTypeImpl<?>) node.getChildren().get(0);
        SQLTypeImpl<?> child2 = (SQLTypeImpl<?>) node.getChildren().get(1);

        collector.appendString("(");
        visitor.visit(child1, collector);
        collector.appendString(" = ");
        visitor.visit(child2, collector);
        // The collation applies to the whole comparison, giving for example "(a = b COLLATE
        // Latin1_General_CI_AS)".
        collector.appendString(" COLLATE "+ (ignoreCase ? ciCollation : csCollation));
        collector.appendString(")");
    }
    @Override
    public void handleStringIn(SQLTypeImpl<?> node, SQLTypeVisitor visitor, SQLTypeCollector collector, final boolean ignoreCase) throws DatabaseException {
        SQLTypeImpl<?> child1 = (SQLTypeImpl<?>) node.getChildren().get(0);
        SQLTypeImpl<?> child2 = (SQLTypeImpl<?>) node.getChildren().get(1);

        collector.appendString("(");
        visitor.visit(child1, collector);
        // Here the collation is attached to the left operand before IN, and the list that follows
        // is left unchanged.
        collector.appendString(" COLLATE " + (ignoreCase ? ciCollation : csCollation));
        collector.appendString(" IN ");

        visitor.visit(child2, collector);

        collector.appendString(")");
    }


    public String escapeStringLiteral(String val) {
        // The N prefix makes the literal Unicode, matching the nvarchar and ntext column types
        // registered by the dialect.
        return "N"+super.escapeStringLiteral(val);
    }


    public String getIdentityInsertSQL(String tableName, boolean enable) {
        // A call with "orders" and true gives "SET IDENTITY_INSERT orders ON"; the table name is
        // inserted without quoting.
        return new StringBuilder("SET IDENTITY_INSERT ").append(tableName).append(enable?" ON":" OFF").toString();
    }


    public boolean isInvalidUsernameOrPasswordException(SQLException e) {
        // SQLState 28000 is the standard state for an invalid authorization specification.
        return "28000".equals(e.getSQLState());
    }

    public boolean isInvalidInstanceNameException(SQLException e) {
        return "S1000".equals(e.getSQLState());
    }

}
