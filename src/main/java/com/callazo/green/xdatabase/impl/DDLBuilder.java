/*
 * Builds DDL statement strings for tables, columns, indexes and foreign keys. Dialect-specific
 * pieces come from the Bridge given at construction: type names, auto-increment text, foreign-key
 * syntax and trailing clauses. The methods only return text and execute nothing. Some return null
 * when nothing applies, namely constraints for nullable columns and auto-increment instructions
 * for tables without an auto-increment column. Column declarations check that an auto-increment
 * column is a primary key or indexed, and any failure there is wrapped in a RuntimeException
 * naming the column and table.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.xdatabase.impl.bridge.Bridge;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.ForeignKeyImpl;
import com.callazo.green.xdatabase.impl.definition.IndexDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

import java.util.Iterator;
import java.util.List;

/**
 * Utility class for generating database-specific Data Definition Language statements.
 */
public class DDLBuilder {

    private final Bridge bridge;

    public DDLBuilder(Bridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Returns the SQL CREATE TABLE statement for the given table.
     * <p>
     * The returned SQL statement declares the table name, all columns with their types and the primary key.
     *
     * @return The SQL statement defining the database table and its columns
     */
    public String getCreateTable(TableDefinition td) {
        // Example: table T with columns A and B and primary key A gives "create table T (A <type>
        // not null, B <type>, primary key (A))" followed by the bridge's extra syntax. The types
        // come from the bridge, and "not null" is added only for columns that disallow null.
        StringBuilder buf = new StringBuilder();
        buf.append("create table ");
        buf.append(td.getName());
        buf.append(" (");

        Iterator<ColumnDefinition> colIt = td.getColumns().iterator();
        while(colIt.hasNext()) {
            ColumnDefinition column = colIt.next();
            // Passing false keeps "not null" inside the create statement.
            appendColumnDeclaration(buf, column, td, false);
            if (colIt.hasNext()) {
                buf.append(", ");
            }
        }
        // The key clause brings its own leading comma after the last column. If there are no key
        // columns, nothing is appended.
        appendPrimaryKeyDeclaration(buf, td.getPrimaryKey());
        buf.append(')');
        buf.append(bridge.getExtraCreateTableDeclarationSyntax());

        return buf.toString();
    }

    public String getAlterTableAddColumn(TableDefinition tableDefinition, ColumnDefinition column){
        StringBuilder buf = new StringBuilder();
        buf.append("alter table ").append(tableDefinition.getName()).append(" add ");
        // The not-null clause is left out here. getAlterTableAddColumnConstraints produces it as a
        // separate statement.
        appendColumnDeclaration(buf, column, tableDefinition, true);
        return buf.toString();
    }

    public String getAlterTableAddColumnConstraints(TableDefinition tableDefinition, ColumnDefinition column){
        // Null means no follow-up statement is needed, so callers must check for it.
        if(column.doesAllowNull()){
            return null;
        }
        StringBuilder buf = new StringBuilder();
        // Example result: "alter table T alter column C set not null".
        buf.append("alter table ").append(tableDefinition.getName()).append(" alter column ").append(column.getName()).append(' ');
        if (!column.doesAllowNull()) {
            buf.append("set not null");
        }
        return buf.toString();
    }

    public String getAlterTableDropColumn(TableDefinition tableDefinition, ColumnDefinition column){
        StringBuilder buf = new StringBuilder();
        buf.append("alter table ").append(tableDefinition.getName()).append(" drop column ").append(column.getName());
        return buf.toString();
    }

    private void appendColumnDeclaration(StringBuilder buf, ColumnDefinition column, TableDefinition tableDefinition, boolean ignoreNotNull) {

        try {
            buf.append(column.getName());
            buf.append(" ");
            buf.append(bridge.getTypeName(column.getSqlType(), column.getLength()));
            if (!ignoreNotNull) {
                if (!column.doesAllowNull()) {
                    buf.append(" not null");
                }
            }

            // This is an identity comparison, so only the very ColumnDefinition object held as the
            // table's auto-increment column matches.
            if (tableDefinition.getAutoIncrementingColumn() == column) {
                if (!tableDefinition.isPrimaryKey(column) && !tableDefinition.isIndex(column)) {
                    throw new RuntimeException("The auto-incrementing column must also be defined as either a primary key or an index."
                            + " Column: " + column.getName() + " table: " + tableDefinition.getName());
                }

                String autoIncrementDefinition = bridge.getAutoIncrementOnColumnDefinitionText(column);
                // When the bridge returns null, nothing is added to the column declaration.
                if (autoIncrementDefinition != null) {
                    buf.append(autoIncrementDefinition);
                }
            }
        } catch (Throwable t) {
            // Catching Throwable also wraps the validation exception thrown above. Callers
            // therefore always get a RuntimeException with the column and table in its message and
            // the original as its cause.
            throw new RuntimeException("Error creating column " + column.getName() + " on table " + tableDefinition.getName(), t);
        }
    }

    private void appendPrimaryKeyDeclaration(StringBuilder buf, IndexDefinition primKey){
        if (!primKey.getColumns().isEmpty()) {
            buf.append(", primary key (");
            appendColumnNames(buf, primKey.getColumns());
            buf.append(')');
        }
    }

    private void appendColumnNames(StringBuilder buf, List<ColumnDefinition> columns) {
        Iterator<ColumnDefinition> it = columns.iterator();
        while(it.hasNext()) {
            ColumnDefinition definition = it.next();
            buf.append(definition.getName());
            if (it.hasNext()) {
                buf.append(", ");
            }
        }
    }

    /**
     * Unlike appendColumnNames, each name is written by the bridge, which may add dialect-specific
     * text.
     */
    private void appendColumnNamesForIndex(StringBuilder buf, List<ColumnDefinition> columns) {
        Iterator<ColumnDefinition> it = columns.iterator();
        while(it.hasNext()) {
            ColumnDefinition definition = it.next();
            bridge.declareTableIndexColumnName(buf, definition);
            if (it.hasNext()) {
                buf.append(", ");
            }
        }
    }

    public String getCreateIndex(IndexDefinition index) {
        StringBuilder buf = new StringBuilder();
        buf.append("create ");
        if (index.isUnique()) buf.append("unique ");
        buf.append("index ").append(index.getName()).append(" on ");
        buf.append(index.getTable().getName()).append(" (");
        appendColumnNamesForIndex(buf, index.getColumns());
        buf.append(')');
        return buf.toString();
    }

    public String getAddForeignKey(ForeignKeyImpl foreignKey) {
        String fkConstraint = bridge.getAddForeignKeyConstraintString(foreignKey.getName(),
                foreignKey.getLocalColumnNames(),
                foreignKey.getForeignTableName(),
                foreignKey.getForeignColumnNames()
        );
        // The bridge text is appended directly after the table name, so it must supply its own
        // leading space.
        return "alter table " + foreignKey.getLocalTableDefinition().getName() + fkConstraint;
     }

    public String getDropTable(TableDefinition table) {
        StringBuilder buf = new StringBuilder();
        buf.append("drop table ");
        buf.append(table.getName());
        buf.append(bridge.getExtraEndDropTableString());
        return buf.toString();
    }

    public String getDropForeignKey(ForeignKeyImpl foreignKey) {
        // The bridge's drop string sits between the table name and the key name and must carry its
        // own spacing.
        return "alter table " + foreignKey.getLocalTableDefinition().getName() + bridge.getDropForeignKeyString() + foreignKey.getName();
    }

    /**
     * Returns null when the table has no auto-increment column. Otherwise it returns the bridge's
     * statements, with startIndex passed through unchanged.
     */
    public List<String> getAddAutoIncrementTableInstructions(TableDefinition tableDefinition, int startIndex) {
        ColumnDefinition autoIncrementColumn = tableDefinition.getAutoIncrementingColumn();
        if (autoIncrementColumn == null) {
            return null;
        } else {
            return bridge.getAddAutoIncrementTableInstructions(autoIncrementColumn, startIndex);
        }
    }

    /**
     * Returns null when the table has no auto-increment column. Otherwise the bridge decides the
     * cleanup text, which may itself be null.
     */
    public String getPostDropTableInstructions(TableDefinition tableDefinition) {
        ColumnDefinition autoIncrementColumn = tableDefinition.getAutoIncrementingColumn();
        if (autoIncrementColumn == null) {
            return null;
        } else {
            return bridge.getPostDropAutoIncrementOnTableInstructions(tableDefinition);
        }
    }
}
