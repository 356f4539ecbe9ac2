/*
 * Server mode for unit tests that opens a named system database, optionally read-only, instead of
 * the normal server database.
 */
package com.callazo.green.core.main;

import com.callazo.green.core.data.CoreDatabaseServer;

public class UnitTestServerAppMode extends ServerAppMode
{
    private final String systemName;
    private final boolean readOnlyDB;

    public UnitTestServerAppMode(String systemName, boolean readOnlyDB)
    {
        this.systemName = systemName;
        this.readOnlyDB = readOnlyDB;
    }

    @Override
    protected void openDatabase() throws Exception
    {
        // When the name is null, no database is opened at all.
        if (systemName != null)
            CoreDatabaseServer.open(systemName, true, true, readOnlyDB ? CoreDatabaseServer.READ_ONLY_MODE : CoreDatabaseServer.SERVER_MODE);
    }
}
