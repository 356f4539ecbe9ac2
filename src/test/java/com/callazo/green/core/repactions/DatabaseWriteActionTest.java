/*
 * Runs DatabaseWriteRARequestProcessor end to end against embedded Derby databases created in a
 * JUnit temp directory. Each test creates its tables over plain JDBC and builds a request whose
 * config text carries the JDBC URL and a login. It runs the request through the processor, then
 * reads the rows back over JDBC to see what the action wrote. The class setup enters the shared
 * test installation and sets Derby's home before any connection opens, and the teardown leaves the
 * installation again.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreTestSystems;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;

/** The database-write reporting action inserts the parsed insert statement into a Derby database given by URL. */
class DatabaseWriteActionTest
{
    /**
     * Static, so one temp directory serves the whole class; both databases, radb and radb2, live
     * under it and go away with it.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void installation() throws Exception
    {
        // the test installation gives the database brands (database.properties); Derby's home is
        // its systems folder, as the program's Derby bridge sets it
        CoreTestSystems.enter();
        // This has to be set before the first Derby connection, because the embedded engine reads
        // its system home when it boots.
        System.setProperty("derby.system.home", CJProductDirectories.getSystemsDir().getAbsolutePath());
    }

    @AfterAll
    static void restore()
    {
        CoreTestSystems.leave();
    }

    /**
     * Builds a test-type request the way a stored action would hold it. The insert is parsed,
     * turned into the parser's JSON template and deserialized into the record's output text, while
     * the config string goes into the config text as given.
     */
    private static RAServiceRequest request(String config, String insert) throws Exception
    {
        DatabaseWriteRaParser parser = new DatabaseWriteRaParser(insert);
        parser.parse();
        CoreRARecord record = new CoreRARecord();
        record.setConfigText(config);
        record.setOutputText(JsonDbRaTemplate.deSerializeRaDbWrite(parser.asJsonTemplate()));
        // The two trailing arguments are null and an empty observable value; the outcome is read
        // back through getStatus.
        return new RAServiceRequest(RAServiceRequest.TYPE_RA_TEST, RAServiceRequest.PRIORITY_TEST, record, null,
                new CJObservableValueImpl<>(""));
    }

    @Test
    void insertsIntoCustomDerbyDatabase() throws Exception
    {
        // With create=true Derby makes the database on first connect. The same URL, flag included,
        // is later handed to the processor, and by then the database already exists.
        String url = "jdbc:derby:" + home.resolve("radb") + ";create=true";
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement())
        {
            // The table is made here before the action runs, and the action's statement only
            // inserts into it.
            s.executeUpdate("create table alarms (msg varchar(200), raised timestamp)");
        }
        DatabaseWriteRARequestProcessor p = new DatabaseWriteRARequestProcessor(new RAServiceRequestQ(10));
        p.initialize();
        // Config fields are split by '|'. The second field is the JDBC URL and the third is the
        // login, as the next test shows by changing only that field. The first and the empty last
        // field are passed unchanged.
        RAServiceRequest req = request("true|" + url + "|app|",
                "insert into alarms (msg, raised) values ('zone 4 too warm', {ts '2026-03-01 10:15:00'})");
        p.processRequest(req);
        // Success shows only in the request's status text, since processRequest returns nothing to
        // check.
        assertEquals("DatabaseWrite alarm action completed successfully.", req.getStatus());

        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select msg, raised from alarms"))
        {
            assertTrue(rs.next());
            assertEquals("zone 4 too warm", rs.getString(1));
            // Timestamp.toString always prints at least one fractional digit, hence the trailing
            // .0 after whole seconds.
            assertEquals("2026-03-01 10:15:00.0", rs.getTimestamp(2).toString());
            // Exactly one row, so the action inserted once.
            assertFalse(rs.next());
        }

        // a missing table fails the action with the database's message
        RAServiceRequest bad = request("true|" + url + "|app|", "insert into nosuch (msg) values ('x')");
        // A failing insert is thrown out of processRequest as a CJException. Its message starts
        // with the fixed prefix, and the database's own error comes after it.
        CJException e = assertThrows(CJException.class, () -> p.processRequest(bad));
        assertTrue(e.getMessage().startsWith("Failed to execute Database Write alarm action :Database error for"), e.getMessage());
    }

    @Test
    void actionsWithTheSameDatabaseWriteUnderTheirOwnLogins() throws Exception
    {
        // Derby puts an unqualified table in the schema of the login
        String url = "jdbc:derby:" + home.resolve("radb2") + ";create=true";
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement())
        {
            // Two tables with the same name, in schemas APP and OPS. The login that runs an
            // unqualified insert decides which table gets the row.
            s.executeUpdate("create table app.alarms (msg varchar(200))");
            s.executeUpdate("create table ops.alarms (msg varchar(200))");
        }
        DatabaseWriteRARequestProcessor p = new DatabaseWriteRARequestProcessor(new RAServiceRequestQ(10));
        p.initialize();
        // The same URL and the same unqualified insert text are used with login app, then login
        // ops.
        p.processRequest(request("true|" + url + "|app|", "insert into alarms (msg) values ('by app')"));
        p.processRequest(request("true|" + url + "|ops|", "insert into alarms (msg) values ('by ops')"));

        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select msg from ops.alarms"))
        {
            assertTrue(rs.next());
            assertEquals("by ops", rs.getString(1));
            assertFalse(rs.next());
        }
    }
}
