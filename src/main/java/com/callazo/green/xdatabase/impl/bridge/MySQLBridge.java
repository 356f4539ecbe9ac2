/*
 * Supplies the MySQL-specific behaviour of the bridge: connection string, default port and driver
 * class, a session sql_mode set on each connection, table options, escaping rules, index prefix
 * lengths, case-sensitive string comparisons, auto-increment DDL, and recognition of login
 * failures by SQLState. Each method fills or overrides a hook of Bridge, which receives
 * Hibernate's MySQLDialect and provides the base connection, getTypeName and connInfo used here.
 */
package com.callazo.green.xdatabase.impl.bridge;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.xdatabase.impl.SQLTypeCollector;
import com.callazo.green.xdatabase.impl.SQLTypeImpl;
import com.callazo.green.xdatabase.impl.SQLTypeVisitor;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.metadata.MetadataAccess;
import com.callazo.green.xdatabase.impl.metadata.MySQLMetadataAccessImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

import org.hibernate.dialect.MySQLDialect;
import org.jetbrains.annotations.NotNull;

public class MySQLBridge extends Bridge
{
    public MySQLBridge()
    {
        super(new MySQLDialect());
    }

    public String getDisplayName() {
        return "MySQL";
    }

    public int getDefaultPort() {
        return 3306;
    }

    public String getConnectString() {
        return "jdbc:mysql://<host>:<port>/<instance>?characterEncoding=UTF-8&characterSetResults=UTF-8";
    }

    public String getDriverClass() {
        // Reads the driver class from the mysql.driver product property and falls back to the
        // Connector/J class name when that property is not set.
        return CJProduct.getProperty("mysql.driver", "com.mysql.cj.jdbc.Driver");
    }

    @Override
    public Connection getConnection() throws SQLException {
        Connection con = super.getConnection();

        // set the sql mode for this connection
        executeSimpleStatement(con, "SET sql_mode='REAL_AS_FLOAT,PIPES_AS_CONCAT,IGNORE_SPACE,STRICT_TRANS_TABLES'");

        return con;
    }

    @Override
    public String getExtraCreateTableDeclarationSyntax() {
        // The leading space lets this be appended straight after the table body. The utf8
        // character set is what the three-bytes-per-character index prefix arithmetic assumes.
        return " CHARACTER SET utf8 ENGINE=InnoDB"; 
    }

    @Override
    public String getColumnReadSQL(SQLTypeImpl<?> node, String columnName)
    {
        // Only FLOAT columns are wrapped, so a column price is read as ROUND(price,45); every
        // other type uses the base read SQL.
        if (node.getSqlType() == Types.FLOAT)
            return "ROUND(" + columnName + ",45)"; // rounding forces 45 decimal places

        return super.getColumnReadSQL(node, columnName);
    }

    public MetadataAccess getMetadataAccess(Connection connection) throws SQLException {
        return new MySQLMetadataAccessImpl(connection, connInfo);
    }

    public boolean requiresExplicitDropConstraint()
    {
        return true;
    }

    /**
     * Parallel arrays: the character at each index is replaced by the string at the same index, so
     * a quote becomes two quotes and a backslash becomes two backslashes. Both arrays must keep
     * the same length and order.
     */
    private static final char[] escapeChars = new char[] {'\'','\\'};
    private static final String[] escapeToStrings = new String[] {"''","\\\\"};

    public char[] getCharsToEscape() {
        return escapeChars;
    }

    public String[] getStringsToEscapeTo() {
        return escapeToStrings;
    }

    public void declareTableIndexColumnName(StringBuilder buf, ColumnDefinition colDef)
    {
        buf.append(colDef.getName());

        if (colDef.getSqlType() == Types.VARCHAR)
        {
            // index only a prefix of the column so the key stays within the byte limit
            int neededBytes = colDef.getLength() * 3; // 3 bytes per char for utf8
            // Example: length 100 needs 300 bytes, which is under 767, giving name(100). Length
            // 500 needs 1500 bytes, capped at 767, and 767/3 truncates to 255, giving name(255).
            // Types other than VARCHAR get no prefix.
            int maxIndex = 767;

            neededBytes = Math.min(neededBytes, maxIndex);
            buf.append("(");
            buf.append(neededBytes / 3);
            buf.append(")");
        }
    }

    /**
     * Renders '(binary a = b)' for a case-sensitive match and '(a = b)' when ignoreCase is set,
     * visiting the first two children in order. A node with fewer than two children throws
     * IndexOutOfBoundsException.
     */
    public void handleStringEq(SQLTypeImpl<?> node, SQLTypeVisitor visitor, SQLTypeCollector collector, boolean ignoreCase) throws DatabaseException {
        collector.appendString("(");

        // for mysql have to force case sensitive match
        if (!ignoreCase)
            collector.appendString("binary ");

        visitor.visit(node.getChildren().get(0), collector);
        collector.appendString(" = ");
        visitor.visit(node.getChildren().get(1), collector);
        collector.appendString(")");
    }

    public void handleStringIn(SQLTypeImpl<?> node, SQLTypeVisitor visitor, SQLTypeCollector collector, boolean ignoreCase) throws DatabaseException {
        SQLTypeImpl<?> child1 = node.getChildren().get(0);
        SQLTypeImpl<?> child2 = node.getChildren().get(1);

        // for mysql have to force case sensitive match

        collector.appendString("(");
        if (!ignoreCase)
            collector.appendString("binary ");

        visitor.visit(child1, collector);
        collector.appendString(" IN ");
        visitor.visit(child2, collector);
        collector.appendString(")");
    }

    public List<String> getAddAutoIncrementTableInstructions(ColumnDefinition columnDefinition, int start)
    {
        String tableName = columnDefinition.getTableDefinition().getName();

        // in MySQL you 'modify' columns
        String columnName = columnDefinition.getName();
        String columnType = getTypeName(columnDefinition.getSqlType(), columnDefinition.getLength());
        // The type is restated from the column's SQL type and length because MODIFY replaces the
        // whole column definition. For table t and column id this gives ALTER TABLE t MODIFY id
        // followed by the type and AUTO_INCREMENT.
        String command =  "ALTER TABLE " + tableName + " MODIFY " + columnName + " " + columnType + " AUTO_INCREMENT";

        // Not setting start index.
        return Collections.singletonList(command);
    }

    @Override
    public @NotNull
    int getBlobResultSetFetchingStrategy() {
        // MySQL has no other results fetching strategy, so the result set is streamed row by row.

        return Integer.MIN_VALUE;
    }

    @Override
    public boolean isInvalidUsernameOrPasswordException(SQLException e) {
        // Matches the standard SQLState for an invalid authorization specification; an exception
        // with a null SQLState gives false.
        return "28000".equals(e.getSQLState());
    }

    @Override
    public boolean isInvalidInstanceNameException(SQLException e) {
        // 42000 is the general syntax-error-or-access-violation state, so any exception carrying
        // it returns true, not only one for an unknown database.
        return "42000".equals(e.getSQLState());
    }
}
