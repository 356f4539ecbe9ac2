/*
 * Keeps all SQL Server behaviour but connects through the driver below, with encryption required
 * and the server certificate checked rather than trusted blindly.
 */
package com.callazo.green.xdatabase.impl.bridge;

public class SQLServerWithSSLBridge extends SQLServerBridge {
    public String getDisplayName() {
        return "SQLServer with SSL";
    }

    public String getConnectString() {
        return "jdbc:sqlserver://<host>:<port>;databaseName=<instance>;encrypt=true;ssl=require;trustServerCertificate=false";
    }

    public String getDriverClass() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }
}
