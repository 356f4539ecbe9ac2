/*
 * Diagnoses why a database connection could not be made by running increasingly deep checks and
 * reporting the first one that fails. It checks that the bridge's driver class loads and then, for
 * non-Derby types, that the host resolves, that a TCP socket opens to the configured port, and
 * that a real JDBC login succeeds, classifying any SQLException through the bridge. The outcome is
 * returned as a DatabaseConnectionException rather than thrown.
 */
package com.callazo.green.xdatabase.impl.util;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionException;
import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.addonsupport.xdatabase.DatabaseType;
import com.callazo.green.xdatabase.impl.DatabaseFactory;
import com.callazo.green.xdatabase.impl.bridge.Bridge;
import com.callazo.green.xdatabase.impl.bridge.ConnectStringTransformer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionFailureReasonInvestigator {

    public DatabaseConnectionException determineFailureReason(DatabaseConnectionInfo connectionInfo) {
        // Each stage runs only while reason is still null, so the first failing check decides the
        // result.
        DatabaseConnectionException.Reason reason = null;
        SQLException unknownException = null;
        Bridge bridge = createBridge(connectionInfo);

        if(!verifyDriver(bridge)) {
            reason = DatabaseConnectionException.Reason.MISSING_DRIVER;
        }

        if(reason==null) {
            // Derby skips the network checks and the test login, so when its driver loads its
            // reason ends as UNKNOWN.
            if(connectionInfo.getType()!= DatabaseType.Derby) {
                InetAddress inetAddress = determineAddress(connectionInfo);
                if(inetAddress==null) {
                    reason = DatabaseConnectionException.Reason.HOST_NOT_KNOWN;
                } else {
                    if(!verifyServerReachable(inetAddress, connectionInfo)) {
                        reason = DatabaseConnectionException.Reason.SERVER_NOT_REACHABLE;
                    } else {
                        try {
                            // The bridge's connect string is transformed using the connection
                            // info, with TEST_CONN as the transformer's second argument.
                            String connectString = new ConnectStringTransformer(connectionInfo, "TEST_CONN").transform(bridge.getConnectString());

                            Connection conn = DriverManager.getConnection(connectString, connectionInfo.getUser(), connectionInfo.getPasswd());
                            // A successful login means no specific cause was found, so the reason
                            // stays null and becomes UNKNOWN below.
                            conn.close();

                        } catch (SQLException e) {
                            if(bridge.isInvalidInstanceNameException(e)) {
                                reason = DatabaseConnectionException.Reason.INSTANCE_NAME_INVALID;
                            } else if(bridge.isInvalidUsernameOrPasswordException(e)) {
                                reason = DatabaseConnectionException.Reason.USERNAME_PASSWORD_INVALID;
                            } else {
                                // An unclassified error is kept as the cause of the returned
                                // exception; on every other path that cause stays null.
                                unknownException = e;
                            }
                        }
                    }
                }
            }
        }

        if(reason==null) {
            reason = DatabaseConnectionException.Reason.UNKNOWN;
        }

        return new DatabaseConnectionException(connectionInfo, reason, unknownException);
    }

    private boolean verifyDriver(Bridge bridge) {
        String driverClass = bridge.getDriverClass();
        try {
            // Class.forName loads and initializes the driver class, and a missing class reports
            // MISSING_DRIVER.
            Class.forName(driverClass);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    protected Bridge createBridge(DatabaseConnectionInfo connInfo) {
        return DatabaseFactory.forType(connInfo.getType()).createBridge();
    }

    private InetAddress determineAddress(DatabaseConnectionInfo connInfo) {
        String host = connInfo.getHost();
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private boolean verifyServerReachable(InetAddress inetAddress, DatabaseConnectionInfo connInfo) {
        try {
            // Opening and immediately closing a socket shows that something is listening on the
            // port; any IOException counts as unreachable.
            Socket socket = new Socket(inetAddress, connInfo.getPort());
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
