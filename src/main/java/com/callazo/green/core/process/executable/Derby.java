/*
 * Implements a shell command that reads, sets or clears a database property on one of four
 * databases by running Derby's SYSCS_UTIL system procedures. commandMain resolves the database
 * name and checks that its bridge type is Derby. It then splits the second argument at its first
 * '=' to choose between reading and writing. Every write is followed by a read-back of the same
 * property.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.BaseDB;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

/**
 * The <code>derby</code> shell command.
 */
public class Derby extends CoreCommandBase {

    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType     = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType     = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Allows Derby database properties to be changed";
        info.usage =
            "derby <db> <property> ................... prints the current value of the property\r\n" +
            "derby <db> <property>=<value> ........... sets the property to the new value\r\n" +
            "derby <db> <property>= .................. clears the property to the new value\r\n" +
            "*** <db> is one of core, trend, event or audit";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int commandMain() {
        String db = nextStringArg("").trim();
        // Names are matched exactly and case-sensitively; any other name yields null and exit code
        // 1.
        BaseDB baseDB = getDatabase(db);
        if (baseDB == null) {
            stderr.println("Unknown db specified: " + db);
            return 1;
        }
        if (!baseDB.getBridgeType().equals("Derby")) {
            stderr.println("Database is of brand " + baseDB.getBridgeType() + ", not Derby");
            return 1;
        }

        String propertyValue = nextStringArg("").trim();
        if (propertyValue.isEmpty())
            return usageError();

        try {
            // Example: "p" prints the value of p, and "p=" passes null to clear p. "p=a=b" sets p
            // to "a=b", because only the first '=' splits the argument.
            int equalsIndex = propertyValue.indexOf('=');
            if (equalsIndex == -1) {
                printPropNameAndValue(baseDB, propertyValue);
            } else if (equalsIndex == propertyValue.length() - 1) {
                writeValue(baseDB, propertyValue.substring(0, equalsIndex), null);
            } else {
                writeValue(baseDB, propertyValue.substring(0, equalsIndex), propertyValue.substring(equalsIndex + 1));
            }
            return 0;
        } catch (DatabaseException e) {
            showException(e);
            return 2;
        }
    }

    private BaseDB getDatabase(String db) {
        if (db.equals("core")) {
            return CoreDatabaseServer.getCoreDB();
        } else if (db.equals("trend")) {
            return CoreDatabaseServer.getTrendDB();
        } else if (db.equals("event")) {
            return CoreDatabaseServer.getEventDB();
        } else if (db.equals("audit")) {
            return CoreDatabaseServer.getAuditDB();
        }
        return null;
    }

    private void printPropNameAndValue(BaseDB baseDB, String property) throws DatabaseException {
        // A NoSuchMethodError during the read is swallowed, and in that case nothing is printed
        // for the property.
        try {
            stdout.println(property + "=" + readValue(baseDB, property));
        } catch (NoSuchMethodError ignore) {
        }
    }

    private String readValue(BaseDB baseDB, String property) throws DatabaseException {
        return baseDB.executeSimpleStringResultQuery("VALUES SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY(" + sqlLiteral(property) + ")");
    }

    private void writeValue(BaseDB baseDB, String property, String value) throws DatabaseException {
        // A null value becomes the unquoted SQL NULL literal; any other value is quoted through
        // sqlLiteral.
        String valueStr = value == null ? "null" : sqlLiteral(value);
        baseDB.executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(" + sqlLiteral(property) + ", " + valueStr + ")");
        printPropNameAndValue(baseDB, property);
    }

    // quoted SQL string literal with embedded quotes doubled
    private static String sqlLiteral(String text) {
        // Example: it's becomes 'it''s'.
        return "'" + text.replace("'", "''") + "'";
    }
}
