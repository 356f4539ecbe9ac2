package com.callazo.green.core.database;

import com.callazo.green.common.ui.RestartableTool;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Derby compression utility class that compresses every table of the core, audit, event and trend databases of a
 * WebCTRL system, one database after the other.
 *
 */
public class DerbyCompress implements RestartableTool {

    /**
     * One connection is reused, reassigned as each database is opened in turn.
     */
    private static Connection conn = null;
    private static boolean verbose = false;
    /**
     * Passed as the sequential argument of SYSCS_COMPRESS_TABLE. 0 rebuilds all indexes at once;
     * non-zero rebuilds them one at a time, which is slower but needs less memory and disk.
     */
    private static int sequential = 0;

    /**
     * Main executable static method for compression of all database files.  All databases (core, audit, event, and
     * trend) are compressed.
     *
     * @param args Arguments supported are (in order): - Location of WebCTRL system to compress (required) - Verbose
     *             output flag (optional) - Sequential mode (optional)
     *
     * @throws SQLException if a SQL-specific error occurs during the compression operation
     */
    public static void main(String[] args) throws SQLException {
        new DerbyCompress().checkForRestart();
        // Accepts at most the system plus "-v" and "-mode n". Other arguments are silently
        // ignored.
        if (args.length < 1 || args.length > 4) {
            System.out.println("Usage: DerbyCompress <WebCTRL system> [-v] [-mode sequential]");
            System.exit(1);
        }

        String system = args[0].trim();

        String sep = System.getProperty("file.separator");
        File systemDir = DatabaseProperties.getSystemRootDir(system);

        if (!systemDir.exists()) {
            System.out.println("Cannot open WebCTRL system " + system);
            System.exit(1);
        }

        for (int i = 1; i < args.length; i++) {
            String s = args[i].trim();
            if (s.equals("-v")) {
                verbose = true;
            } else if (s.equals("-mode")) {
                try {
                    // ++i consumes the next argument as the mode value. A missing or non-numeric
                    // value prints usage and exits.
                    sequential = Integer.parseInt(args[++i].trim());
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    System.out.println("Usage: DerbyCompress <WebCTRL system> [-v] [-mode sequential]");
                    System.exit(1);
                }
            }

        }

        // The driver is loaded after parsing so the verbose message can appear. A load failure is
        // only printed, and the first getConnection then fails.
        loadDerbyDriver();

        String path = systemDir.getAbsolutePath() + sep + "databases" + sep;
        // Databases are compressed in this fixed order. If one is missing the tool exits, and
        // those already done stay compressed.
        String[] databases = new String[]{"core", "audit", "event", "trend"};

        for (String dbName : databases) {
            try {
                File dbDir = new File(path + dbName);
                if (!dbDir.exists()) {
                    System.out.println("Cannot open database: " + dbName);
                    // Exiting here ends the JVM without running the finally block. No connection
                    // has been opened for this database at this point.
                    System.exit(1);
                }
                establishConnection(path + dbName);
                compressDB(path, dbName);
            } finally {
                shutdownConnection(path + dbName);
                if (conn != null) {
                    conn.close();
                }
            }
        }
    }

    /**
     * Performs the compression operation for the indicated path and database at hand utilizing the provided data base
     * connection.
     *
     * @param path   the path to the system database location.
     * @param dbName the database name to perform the compression upon
     *
     * @throws SQLException if a SQL-specific error occurs during the compression operation
     */
    private static void compressDB(String path, String dbName) throws SQLException {
        if (verbose) {
            System.out.println("Connected to " + dbName + " database.");
            System.out.println("Database size before compression: " + getSize(path + dbName));
        } else {
            System.out.print("Compressing " + dbName + " database...");
        }

        DatabaseMetaData dbmd = conn.getMetaData();
        // Only tables in the SVWEB schema are compressed. The null pattern matches every table name,
        // and only base tables are listed.
        ResultSet rs = dbmd.getTables(null, "SVWEB", null, new String[]{"TABLE"});

        while (rs.next()) {
            String strTableName = rs.getString("TABLE_NAME");
            if (verbose) {
                System.out.println("Compressing " + dbName + " " + strTableName + ":");
            }
            long startTime = System.currentTimeMillis();
            compressRows(strTableName, sequential);
            long endTime = System.currentTimeMillis();
            if (verbose) {
                // Integer division truncates, so 1999 ms prints as 1 s.
                System.out.println("Elapsed time: " + (endTime - startTime) / 1000 + " s");
            }
        }
        if (verbose) {
            System.out.println("Database size after compression: " + getSize(path + dbName));
        } else {
            System.out.println("done.");
        }
    }

    /**
     * Returns the current size of the indicated on disk database/file.
     *
     * @param path The path of the file to check size on.
     *
     * @return the size in megabytes when above one megabyte, otherwise in kilobytes, with its unit.
     */
    private static String getSize(String path) {
        long size = fileSize(new File(path));
        // The test is strict: 1,048,576 bytes prints "1024 KB", while 5,242,880 bytes prints "5
        // MB".
        if (size > 1024 * 1024) {
            return Long.toString(size / 1024 / 1024) + " MB";
        } else {
            return Long.toString(size / 1024) + " KB";
        }
    }

    /**
     * Returns the file byte size determined by summing up total number of bytes under the indicated node.
     *
     * @param file The input file to descend if file is a directory of files
     *
     * @return The aggregate count of bytes under the indicated file; returns 0 if file does not exist.
     */
    private static long fileSize(File file) {
        long size = 0;
        if (file.isFile()) {
            size = file.length();
        } else {
            // listFiles returns null for a path that is neither a file nor a readable directory,
            // so that path counts as 0.
            File[] subfiles = file.listFiles();
            if (subfiles != null) {
                for (File f : subfiles) {
                    size += fileSize(f);
                }
            }
        }
        return size;
    }

    /**
     * Shuts down the database connection associated with the static compression utility.
     *
     * @param dbName the database identifier in use
     */
    private static void shutdownConnection(String dbName) {
        try {
            // the shutdown=true attribute shuts down Derby
            DriverManager.getConnection("jdbc:derby:" + dbName + ";shutdown=true");
        } catch (SQLException se) {
            // A single-database Derby shutdown always ends in this exception. Any other state or
            // code is only printed, and the loop continues with the next database.
            if (se.getErrorCode() == 45000 && se.getSQLState().equals("08006")) {
                // we got the expected exception
                if (verbose) {
                    System.out.println("Derby shut down normally\n");
                }
                // Note that for single database shutdown, the expected
                // SQL state is "08006", and the error code is 45000.
            } else {
                // if the error code or SQLState is different, we have
                // an unexpected exception (shutdown failed)
                System.err.println("Derby did not shut down normally\n");
                se.printStackTrace();
            }
        }
    }

    /**
     * Compresses rows within the current table.  Each table is compressed individually.
     *
     * @param table Table to compress rows on
     *
     * @param seq   Whether to perform the compression procedure in a sequential fashion
     *
     * @throws SQLException
     */
    private static void compressRows(String table, int seq) throws SQLException {
        // Autocommit is on for the call so the compression is committed when it finishes, then set
        // back off to match establishConnection.
        conn.setAutoCommit(true);
        CallableStatement cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)");
        cs.setString(1, "SVWEB");
        cs.setString(2, table);
        // The narrowing cast wraps values outside short range, so 65536 becomes 0.
        cs.setShort(3, (short) seq);
        cs.execute();
        conn.setAutoCommit(false);

        cs.close();
    }

    /**
     * Establishes a connection to the provided database input parameter.  A connection is required in order to
     * perform compression operations in the database.
     *
     * @param dbName The name of the database
     *
     * @throws SQLException in case of any SQL issues encountered
     */
    private static void establishConnection(String dbName) throws SQLException {
        // The Properties are empty, so no user or password is sent.
        conn = DriverManager.getConnection("jdbc:derby:" + dbName, new Properties());
        conn.setAutoCommit(false);
    }

    /**
     * Loads the inbuilt Derby driver.
     */
    private static void loadDerbyDriver() {
        try {
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
            if (verbose) {
                System.out.println("Loaded the appropriate driver");
            }
        } catch (Exception cnfe) {
            System.err.println("\nUnable to load the JDBC driver ");
            System.err.println("Please check your CLASSPATH.");
            cnfe.printStackTrace(System.err);
        }
    }

}
