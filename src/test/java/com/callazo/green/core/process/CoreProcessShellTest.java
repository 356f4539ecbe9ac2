package com.callazo.green.core.process;

import com.callazo.green.addonsupport.web.auth.CreateOperatorFromIdentity;
import com.callazo.green.addonsupport.web.auth.FederatedIdentity;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Starting shell commands by name (what the shell does for each command line), behind the licence
 * check: a name that is no command is refused, a developer command is refused without a developer
 * licence, before anything runs, and an operator without a command's privilege is refused by the
 * shell; commands print their result, or their usage for a wrong option; one command's output is
 * piped into the next; grep's expression finds the lines that contain it; a trend deletion is
 * refused for a date that does not exist.
 */
class CoreProcessShellTest
{
    @BeforeAll
    static void system() throws Exception
    {
        // No developer licence is begun here. The refusals of "info" and of bob depend on that.
        LicensedState.begin("WC", "WS", "8.0");
        CoreTestSystems.enter();
        CoreTestSystems.create("shell1");
        CoreDatabaseServer.open("shell1", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void unknownCommandIsNotFound()
    {
        // With NO_START the check must fail inside exec itself, before any process is started.
        CoreProcessNotFoundException e = assertThrows(CoreProcessNotFoundException.class,
            () -> CoreProcess.init.exec("nosuchcommand", null, null, CoreProcess.NO_START));
        assertTrue(e.getMessage().startsWith("nosuchcommand: command not found"), e.getMessage());
    }

    @Test
    void developerCommandNeedsDeveloperLicence()
    {
        CoreProcessCreationException e = assertThrows(CoreProcessCreationException.class,
            () -> CoreProcess.init.exec("info", null, null, CoreProcess.NO_START));
        // The exact message is compared, trailing space included.
        assertEquals("info can only be run with a developer license. ", e.getMessage());
    }

    @Test
    void operatorWithoutPrivilegeIsRefused() throws Exception
    {
        // bob has no roles, so he holds no privilege for bacnet.
        new CreateOperatorFromIdentity().create(new FederatedIdentity()
        {
            public String getLoginId() { return "bob"; }
            public String getDisplayName() { return "Bob"; }
            public String getSubjectId() { return "bob"; }
            public Set<String> getRoles() { return Set.of(); }
        });
        String out = runAs(Operator.getOperator("bob"), "bacnet");
        assertTrue(out.startsWith("bob does not have permission ("), out);
        assertTrue(out.contains(") or not a developer to execute bacnet"), out);
    }

    @Test
    void commandsPrintTheirResultOrUsage() throws Exception
    {
        // "-x" is no option of about, so its usage is printed. The ";" after it still runs "bacnet
        // help".
        String out = runAs(Operator.getRootOperator(), "about -m; about -x; bacnet help");
        assertTrue(out.contains("Maximum heap: "), out);
        assertTrue(out.contains("Usage: ab,about [-d] [-j] [-l] [-m] [-p]"), out);
        assertTrue(out.contains("bacnet readprop <number>|<name> [<index>] "), out);
    }

    @Test
    void findPipedIntoGrepAndForeach() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode hall = session.getExpectedNode("/trees/geographic").createChild((short) 9, "hall");
            hall.createChild((short) 9, "office");
            session.getExpectedNode("/trees/geographic").createChild((short) 9, "yard");
            session.commit();
        }
        // Only "office" contains "off". Shell output ends lines with "\r\n", and the pipeline's
        // output ends with one empty line.
        assertEquals("/trees/geographic/hall/office\r\n\r\n", runAs(Operator.getRootOperator(), "cd /trees/geographic; find AREA | grep off"));
        String each = runAs(Operator.getRootOperator(), "cd /trees/geographic; find AREA | foreach npwd");
        // foreach runs npwd once per area found, each run after its own "Running" line. The order
        // of the areas is not asserted.
        for (String area : new String[]{"hall", "hall/office", "yard"})
            assertTrue(each.contains("Running 'npwd' at /trees/geographic/" + area + "\r\n/trees/geographic/" + area + "\r\n"), each);
    }

    @Test
    void grepExpressionFindsLinesThatContainIt() throws Exception
    {
        String out = runAs(Operator.getRootOperator(), "about -m | grep -e heap");
        assertTrue(out.contains("Maximum heap: "), out);
    }

    @Test
    void trendsAreNotDeletedBeforeADateThatDoesNotExist() throws Exception
    {
        // 30 February does not exist. A lenient parse would roll it over to 1 March and delete
        // trends, so the date must be refused first.
        String out = runAs(Operator.getRootOperator(), true, "trends deletebefore 02/30/2024");
        assertFalse(out.contains("Deleting all trends"), out);
        assertTrue(out.contains("Unparseable date: \"02/30/2024\""), out);
    }

    private static String runAs(Operator operator, String commandLine) throws Exception
    {
        return runAs(operator, false, commandLine);
    }

    /**
     * Runs a command line as the web shell does for the signed-in operator, in a session with
     * developer access if asked; returns what it printed.
     */
    private static String runAs(Operator operator, boolean developer, String commandLine) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CoreWriter writer = new CoreWriter(out, "test", CoreWriter.Type.TEXT);
        // NO_START leaves the shell unstarted, so its streams and user can be set before it runs.
        CoreProcess gsh = CoreProcess.init.exec("gsh", new String[]{"gsh", "-c", commandLine}, null, CoreProcess.NO_START);
        // Both streams go to one writer, so errors and usage appear in the returned text too.
        gsh.stdout = gsh.stderr = writer;
        TelnetUserSession user = new TelnetUserSession(operator, "127.0.0.1", writer);
        user.setIsDeveloper(developer);
        gsh.setUser(user);
        gsh.start();
        gsh.waitFor();
        // The writer must be flushed before the buffer is read, or the tail of the output is lost.
        writer.flush();
        return out.toString(StandardCharsets.UTF_8);
    }
}
