/*
 * Runs create-database against a local PostgreSQL server under a unique name prefix. It then
 * queries pg_database for the databases owned by the new role and logs in as that role. Finally it
 * drops whatever was made, so reruns start clean.
 */
package com.callazo.green.config.commandline;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * create-database against a PostgreSQL server on 127.0.0.1 at the port the command always uses
 * (5432), as runMain runs it after its product check. The server's superuser is "postgres"; its
 * password comes from PGPASSWORD. Skipped where no such server runs.
 */
class CreateDatabaseOnPostgresTest {

    /**
     * The maintenance database, used to probe the server, check ownership and drop what was made.
     */
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/postgres";

    @Test
    void createsTheLoginRoleAndItsFourDatabases() throws Exception {
        String password = System.getenv("PGPASSWORD");
        Assumptions.assumeTrue(password != null, "PGPASSWORD is not set");
        // A failed connection aborts the test as skipped instead of failing it.
        try (Connection probe = DriverManager.getConnection(URL, "postgres", password)) {
            probe.isValid(5);
        } catch (SQLException e) {
            Assumptions.abort("no PostgreSQL server on 127.0.0.1:5432: " + e.getMessage());
        }
        // nanoTime in hex gives a per-run prefix that starts with a letter, so the names are valid
        // identifiers and do not clash with earlier runs.
        String id = "t" + Long.toHexString(System.nanoTime());
        String role = id + "_owner";
        try {
            // The quote in the role password checks that the new role can still log in with such a
            // password.
            WebserverCommandsTest.commandTable().get("create-database").processCommand(new String[] {"create-database",
                    "-dbauser", "postgres", "-dbapw", password, "-roleuser", role, "-rolepw", "pw'1", "-dbhost", "127.0.0.1", "-dbnameid", id});

            try (Connection con = DriverManager.getConnection(URL, "postgres", password);
                 PreparedStatement st = con.prepareStatement(
                         "select datname from pg_database where pg_get_userbyid(datdba) = ? order by datname")) {
                st.setString(1, role);
                List<String> names = new ArrayList<>();
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) names.add(rs.getString(1));
                }
                // Ordered by name, the four owned databases are audit, core, event and trend, each
                // with the id as prefix.
                assertEquals(List.of(id + "_audit", id + "_core", id + "_event", id + "_trend"), names);
            }
            try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + id + "_core", role, "pw'1")) {
                assertTrue(con.isValid(5), "the new role logs in to its database");
            }
        } finally {
            // Cleanup runs even when the command or an assertion fails. The databases are dropped
            // before the role, because PostgreSQL refuses to drop a role that still owns
            // databases.
            try (Connection con = DriverManager.getConnection(URL, "postgres", password); Statement st = con.createStatement()) {
                for (String db : new String[] {"core", "event", "audit", "trend"})
                    st.execute("drop database if exists " + id + "_" + db);
                st.execute("drop role if exists " + role);
            }
        }
    }
}
