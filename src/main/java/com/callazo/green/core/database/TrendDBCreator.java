/*
 * Contract for adding trend tables to a database definition.
 */
package com.callazo.green.core.database;

public interface TrendDBCreator
{
    public void createArtifacts(DatabaseDefinition dbDefinition);
}
