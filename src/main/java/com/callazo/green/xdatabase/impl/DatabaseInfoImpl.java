/*
 * Captures server and driver details once, at construction, from a metadata accessor, paired with
 * the connection settings that were used. getDatabaseInfo uses the first constructor when metadata
 * can be read and the second as a fallback when reading fails, so all metadata getters may return
 * null. Every field is set only in a constructor, so each instance is a fixed snapshot.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.addonsupport.xdatabase.DatabaseInfo;
import com.callazo.green.xdatabase.impl.metadata.MetadataAccess;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseInfoImpl implements DatabaseInfo {
    @Nullable
    private String databaseProductName;
    @Nullable
    private String databaseProductVersion;
    @Nullable
    private String driverName;
    @Nullable
    private String driverVersion;
    @Nullable
    private String jdbcVersion;
    @Nullable
    private String url;
    @NotNull
    private DatabaseConnectionInfo connInfo;

    /**
     * Any SQLException from a metadata call aborts construction and propagates to the caller,
     * which then falls back to the connection-info-only constructor.
     */
    public DatabaseInfoImpl(@NotNull MetadataAccess dmd, @NotNull DatabaseConnectionInfo connInfo) throws SQLException {
        this.databaseProductName = dmd.getDatabaseProductName();
        this.databaseProductVersion = dmd.getDatabaseProductVersion();
        this.driverName = dmd.getDriverName();
        this.driverVersion = dmd.getDriverVersion();
        this.jdbcVersion = dmd.getJdbcVersion();
        this.url = dmd.getURL();
        this.connInfo = connInfo;
    }

    /**
     * All six metadata fields stay null here, so only getConnectionInfo returns a value.
     */
    public DatabaseInfoImpl(@NotNull DatabaseConnectionInfo connInfo) {
        this.connInfo = connInfo;
    }

    public String getDatabaseProductName() {
        return databaseProductName;
    }

    public String getDatabaseProductVersion() {
        return databaseProductVersion;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public String getJdbcVersion() {
        return jdbcVersion;
    }

    public String getUrl() {
        return url;
    }

    @NotNull
    public DatabaseConnectionInfo getConnectionInfo() {
        return connInfo;
    }
}
