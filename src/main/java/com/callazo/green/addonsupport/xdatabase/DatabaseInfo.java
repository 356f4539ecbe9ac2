/*
 * Descriptive details of a connected database and its driver, each possibly null, plus the
 * non-null connection settings in use.
 */
package com.callazo.green.addonsupport.xdatabase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DatabaseInfo
{
    @Nullable
    String getDatabaseProductName();

    @Nullable
    String getDatabaseProductVersion();

    @Nullable
    String getDriverName();

    @Nullable
    String getDriverVersion();

    @Nullable
    String getJdbcVersion();

    @Nullable
    String getUrl();

    @NotNull
    DatabaseConnectionInfo getConnectionInfo();
}
