/*
 * Copies a database definition, keeping its name, its version and every table except the one named
 * VERSION_, matched case-insensitively.
 */
package com.callazo.green.xdatabase.impl.util;

import com.callazo.green.xdatabase.impl.definition.DatabaseDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

public class DefinitionUtility {
    public DatabaseDefinition copyDefinitionWithoutVersionTable(DatabaseDefinition definition) {
        DatabaseDefinition newDefinition = new DatabaseDefinition(definition.getName(), definition.getVersion());
        for(TableDefinition table : definition.getTables()) {
            if(table.getName().equalsIgnoreCase("VERSION_")) continue;
            // The remaining tables are added in their original order.
            newDefinition.addTable(table);
        }
        return newDefinition;
    }

}
