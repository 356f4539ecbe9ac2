/*
 * Holds a database's name, a version number and its tables in the order they were added, with
 * lookup of a table by name.
 */
package com.callazo.green.xdatabase.impl.definition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseDefinition {
    private final String name;
    private final List<TableDefinition> tables;
    /**
     * Stays 0 when the one-argument constructor is used, until setVersion is called.
     */
    private int version;

    public DatabaseDefinition(String name) {
        this.name = name;
        tables = new ArrayList<>();
    }

    public DatabaseDefinition(String name, int version) {
        this(name);
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void addTable(TableDefinition table) {
        tables.add(table);
    }

    public List<TableDefinition> getTables() {
        return Collections.unmodifiableList(tables);
    }

    /**
     * Linear search with case-sensitive equals; returns the first table with that name, or null
     * when none matches.
     */
    public TableDefinition getTable(String tabName) {
        for (TableDefinition tableDefinition : tables)
            if (tableDefinition.getName().equals(tabName))
                return tableDefinition;
        return null;
    }
}
