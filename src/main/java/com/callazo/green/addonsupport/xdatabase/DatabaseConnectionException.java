/*
 * A connection failure that can carry the connection settings and a Reason. When settings are
 * present, getMessage builds its text from the Reason and the type, host, port or instance in
 * those settings. Without settings it falls back to the message given to the constructor. The two
 * string constructors leave the settings null and set the reason to UNKNOWN.
 */
package com.callazo.green.addonsupport.xdatabase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseConnectionException extends DatabaseException
{
    public enum Reason
    {
        MISSING_DRIVER,
        HOST_NOT_KNOWN,
        SERVER_NOT_REACHABLE,
        INSTANCE_NAME_INVALID,
        USERNAME_PASSWORD_INVALID,

        UNKNOWN
    }

    /**
     * Null only when built through a string constructor; this field decides whether getMessage
     * uses the Reason.
     */
    @Nullable
    private final DatabaseConnectionInfo connectionInfo;
    @NotNull
    private final Reason failureReason;

    public DatabaseConnectionException(String s)
    {
        super(s);
        connectionInfo = null;
        failureReason = Reason.UNKNOWN;
    }

    public DatabaseConnectionException(String reason, Throwable cause)
    {
        super(reason, cause);
        connectionInfo = null;
        failureReason = Reason.UNKNOWN;
    }

    /**
     * Passes no message to the superclass, so the text comes only from the switch in getMessage.
     */
    public DatabaseConnectionException(@NotNull DatabaseConnectionInfo connectionInfo, @NotNull final Reason failureReason)
    {
        this.connectionInfo = connectionInfo;
        this.failureReason = failureReason;
    }

    public DatabaseConnectionException(@NotNull DatabaseConnectionInfo connectionInfo, @NotNull final Reason failureReason, @Nullable Throwable cause)
    {
        super(cause);
        this.connectionInfo = connectionInfo;
        this.failureReason = failureReason;
    }

    @Nullable
    public DatabaseConnectionInfo getConnectionInfo()
    {
        return connectionInfo;
    }

    @NotNull
    public Reason getFailureReason()
    {
        return failureReason;
    }

    @Override
    public String getMessage()
    {
        // The message-only constructors leave connectionInfo null, so their own text is returned
        // unchanged.
        if (connectionInfo == null)
            return super.getMessage();

        switch (failureReason)
        {
            case MISSING_DRIVER:
                return "Unable to find the " + connectionInfo.getType() + " database driver";
            case HOST_NOT_KNOWN:
                return "Unable to locate the database server named " + connectionInfo.getHost();
            case SERVER_NOT_REACHABLE:
                return "Unable to communicate with the database server"
                    + " (name: " + connectionInfo.getHost() + ", port: " + connectionInfo.getPort() + ")."
                    + "  Make sure the database server is running and no firewalls are blocking communications.";
            case INSTANCE_NAME_INVALID:
                return "No instance named " + connectionInfo.getInstance() + " was found on the database server."
                    + "  Either pick an existing instance, or create an instance with this name on the database server.";
            case USERNAME_PASSWORD_INVALID:
                return "Invalid username / password combination.";
            // UNKNOWN with settings shows the cause's message, or a fixed text when there is no
            // cause.
            case UNKNOWN:
            default:
                return getCause() == null ? "Connection failed for an unknown reason and with no root cause"
                                          : getCause().getMessage();
        }

    }
}
