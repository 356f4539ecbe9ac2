/*
 * Finds a JDBC driver for a connection string. It first asks DriverManager for a registered driver
 * that accepts the URL, and only if that fails looks up a driver class name in the database
 * properties and instantiates it by reflection. The lookup matches the URL's prefix against the
 * values of keys ending in ".cs" and reads the class name from the matching ".driver" key.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProperties;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

public class JdbcDriverLoader {
    public JdbcDriverLoader() {
    }

    public Driver loadDriver(String connectStr, CJProperties databaseProperties) throws DriverNotLoadedException {
        try {
            return DriverManager.getDriver(connectStr);
        } catch (SQLException e) {
            String driverClass = findDriverClass(connectStr, databaseProperties);
            try {
                // Uses the public no-argument constructor; any failure is logged as a fault and
                // rethrown as DriverNotLoadedException, with a hint about the driver jar when the
                // class name contains "mysql".
                return (Driver) Class.forName(driverClass).getDeclaredConstructor().newInstance();
            } catch (Exception e1) {
                String msg = "Unable to load database driver for " + driverClass + " database: " + e1.getMessage();
                if (driverClass.contains("mysql")){
                    msg += " Verify the MySql jar file is in the \"database-drivers\" directory.";
                }
                CJProduct.logFault(msg, e1);
                throw new DriverNotLoadedException(msg,e1);
            }
        }
    }

    public String findDriverClass(String connectStr, CJProperties databaseProperties) throws DriverNotLoadedException {
        // The prefix ends at the first colon found from index 5 on, which skips the colon after
        // "jdbc": "jdbc:derby:db" gives "jdbc:derby". With no such colon indexOf returns -1 and
        // substring throws.
        String beginning = connectStr.substring(0, connectStr.indexOf(':', 5)).toLowerCase();
        String driverClass;

        String id = null;
        // Properties iterates in hash-table order, so when several ".cs" values share the prefix,
        // which one wins is not fixed; the match is case-sensitive against the lowercased prefix.
        // Example: key "derby.cs" gives id "derby" and class key "derby.driver".
        for (Map.Entry<Object, Object> entry : databaseProperties.entrySet()) {
            String key = (String) entry.getKey();
            if (!key.endsWith(".cs")) {
                continue;
            }

            String value = (String) entry.getValue();
            if (value.startsWith(beginning)) {
                id = key.substring(0, key.length() - 3);
                break;
            }
        }
        if (id == null) {
            throw new DriverNotLoadedException("Unable to determine the database driver for: " + connectStr);
        }
        driverClass = databaseProperties.getProperty(id + ".driver");

        if ((driverClass == null) || (driverClass.length() == 0)) {
            throw new DriverNotLoadedException("Unable to determine the database driver for " + id + " database");
        }
        return driverClass;
    }
}
