/*
 * A mutable set of connection properties: type, host, port, instance, user and password, of which
 * only the type is declared non-null. tryConnection tests these settings within the given timeout
 * and reports a failure as DatabaseConnectionException.
 */
package com.callazo.green.addonsupport.xdatabase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An information bean stores the database connection properties
 */
public interface DatabaseConnectionInfo
{
    @NotNull
    DatabaseType getType();

    void setType(@NotNull DatabaseType type);

    @Nullable
    String getHost();

    void setHost(@Nullable String host);

    int getPort();

    void setPort(int port);

    @Nullable
    String getInstance();

    void setInstance(@Nullable String instance);

    @Nullable
    String getUser();

    void setUser(@Nullable String user);

    @Nullable
    String getPasswd();

    void setPasswd(@Nullable String passwd);

    void tryConnection(int timeout) throws DatabaseConnectionException;
}
