/*
 * Describes one column of a table: name, SQL type code, nullability, a length that may change
 * later, and the owning table. The copying constructor keeps every value but binds the copy to
 * another table.
 */
package com.callazo.green.xdatabase.impl.definition;

public class ColumnDefinition {
    private final String name;
    private final int sqlType;
    private final boolean allowNull;
    private int length;
    private final TableDefinition tableDefinition;

    public ColumnDefinition(TableDefinition tableDefinition, int sqlType, String name, boolean allowNull, int length) {
        this.sqlType = sqlType;
        this.name = name;
        this.allowNull = allowNull;
        this.length = length;
        this.tableDefinition = tableDefinition;
    }

    /**
     * Length is copied as its current value, so a later setLength on either column does not affect
     * the other.
     */
    public ColumnDefinition(ColumnDefinition oldDef, TableDefinition tableDefinition) {
        this(tableDefinition, oldDef.sqlType, oldDef.name, oldDef.allowNull, oldDef.length);
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getName() {
        return name;
    }

    public boolean doesAllowNull() {
        return allowNull;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public TableDefinition getTableDefinition() {
        return tableDefinition;
    }

}
