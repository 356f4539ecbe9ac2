/*
 * Holds the settings needed to reach one database (type, host, port, instance, user and password)
 * together with the environment it belongs to, and can test whether those settings reach a server.
 * Choosing a type through setType resets the port to the default of a newly created bridge of that
 * type, so a port must be set after the type to survive. tryConnection builds its own short-lived
 * bridge, connects with the current settings and disconnects it again whatever happens, turning a
 * failed connect into the exception chosen by the failure investigator.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionException;
import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.addonsupport.xdatabase.DatabaseType;
import com.callazo.green.xdatabase.DatabaseEnvironment;
import com.callazo.green.xdatabase.impl.bridge.Bridge;
import com.callazo.green.xdatabase.impl.bridge.DerbyBridge;
import com.callazo.green.xdatabase.impl.util.ConnectionFailureReasonInvestigator;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseConnectionInfoImpl implements DatabaseConnectionInfo {

    private final DatabaseEnvironment databaseEnvironment;
    private DatabaseType type = DatabaseType.Derby;
    private String host = "";
    /**
     * Starts at -1 and gets a real default only when setType runs; the constructor does not call
     * setType, so a fresh instance reports Derby with port -1.
     */
    private int port = -1;
    private String instance = "";
    private String user = "";
    private String passwd = "";

    public DatabaseConnectionInfoImpl(DatabaseEnvironment databaseEnvironment) {
        this.databaseEnvironment = databaseEnvironment;
    }

    public DatabaseEnvironment getDatabaseEnvironment() {
        return databaseEnvironment;
    }

    @NotNull
    public String getEnvName() {
        return databaseEnvironment.getNameForDiagnostics();
    }

    @Override
    @NotNull
    public DatabaseType getType() {
        return type;
    }

    @Override
    public void setType(@NotNull DatabaseType type) {
        this.type = type;
        // A new bridge is built only to read its default port, so calling setType after setPort
        // discards the custom port, for example a port of 3307 set before switching to MySQL is
        // replaced.
        port = DatabaseFactory.forType(type).createBridge().getDefaultPort();
    }

    @Nullable
    @Override
    public String getHost() {
        return host;
    }

    @Override
    public void setHost(@Nullable String host) {
        this.host = host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Nullable
    @Override
    public String getInstance() {
        return instance;
    }

    @Override
    public void setInstance(@Nullable String instance) {
        this.instance = instance;
    }

    @Nullable
    @Override
    public String getUser() {
        return user;
    }

    @Override
    public void setUser(@Nullable String user) {
        this.user = user;
    }

    @Nullable
    @Override
    public String getPasswd() {
        return passwd;
    }

    @Override
    public void setPasswd(@Nullable String passwd) {
        this.passwd = passwd;
    }

    public void tryConnection(int tries) throws DatabaseConnectionException {
        // For Derby the check is skipped entirely: no bridge is built and nothing is thrown.
        if (getType() == DatabaseType.Derby) return;
        final Bridge bridge = DatabaseFactory.forType(getType()).createBridge();
        try {
            // tries is passed straight to the bridge, which owns the retry behaviour.
            bridge.connect(this, "TEST_CONN", tries, 1000);
        } catch (SQLException e) {
            if (bridge instanceof DerbyBridge && e.getMessage().equals("Database does not exist, cannot connect"))
                return;
            // The SQLException itself is not rethrown; the investigator inspects these settings
            // and returns the exception that is thrown in its place.
            throw new ConnectionFailureReasonInvestigator().determineFailureReason(this);
        } finally {
            // Runs on success and failure alike, so the test connection never outlives the call.
            bridge.disconnect();
        }
    }

    public String toString() {
        // User and password are left out of the text form.
        return "ConnectionInfo[type:"+type+",host:"+host+",port:"+port+",instance:"+instance+"]";
    }

}
