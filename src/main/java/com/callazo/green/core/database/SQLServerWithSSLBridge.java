/*
 * A SQLServerBridge variant whose only change is reporting its type as SQLServerWithSSL.
 */
package com.callazo.green.core.database;

import java.sql.SQLException;

public class SQLServerWithSSLBridge extends SQLServerBridge{
    
    String getType()
    {
        return "SQLServerWithSSL";
    }
    
    public boolean isDatabaseAvailable(SQLException e)
    {
        return super.isDatabaseAvailable(e);
    }

}
