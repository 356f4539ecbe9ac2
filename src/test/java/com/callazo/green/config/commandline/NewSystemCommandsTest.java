/*
 * Makes real Derby systems with the command line's own create-empty-system inside a test
 * installation entered once for the class. It runs further commands on them in-process and checks
 * the results from the printed output or by opening the system and reading its data tree. Commands
 * and direct opens share one embedded database server, so a system is closed before a command
 * opens it again, and the AfterEach hook closes whatever stays open. upgrade-system ends its JVM,
 * so it runs instead in a child JVM through this class's own main.
 */
package com.callazo.green.config.commandline;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Admin commands on systems made by the command line's own create-empty-system (embedded Derby),
 * run as runMain joins them, behind the licence check (CCN and BACnet licensed, a cloud product
 * for the cloud-only operator commands).
 */
class NewSystemCommandsTest {

    /**
     * The protocols entry licenses CCN and BACnet, and product.cloud admits the cloud-only
     * commands.
     */
    private static final String[] LICENCE = {"product.config.protocols=bacnet,ccn", "product.cloud=true"};
    /**
     * The systems folder of the entered test installation, set once in licensed.
     */
    private static File systems;

    @BeforeAll
    static void licensed() throws Exception {
        // The licence is in place before any command runs, so no command stops at the product
        // check.
        LicensedState.begin("WC", "WS", "8.0", LICENCE);
        File base = CoreTestSystems.enter();
        systems = CJProductDirectories.getSystemsDir();
        // a second language pack beside the English one: its manifest is all a language lists
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(base, "resources/langpacks/lang_de.pack")))) {
            zip.putNextEntry(new ZipEntry("manifest.xml"));
            zip.write("<langpack extension=\"de\"><encoding>UTF-8</encoding></langpack>".getBytes(StandardCharsets.UTF_8));
        }
    }

    @AfterEach
    void closed() {
        // Leaves the embedded server closed for the next test, which may create or open another
        // system.
        if (CoreDatabaseServer.isDatabaseAvailable()) CoreDatabaseServer.close();
    }

    @AfterAll
    static void leave() {
        // Undoes the CoreTestSystems.enter made once in licensed.
        CoreTestSystems.leave();
    }

    /** Runs one command line as runMain does after its product check, and returns what it printed. */
    private static String run(String... args) throws Exception {
        CommandEntry entry = WebserverCommandsTest.commandTable().get(args[0].toLowerCase());
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            entry.processCommand(args);
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Makes a Derby system whose display name is the name followed by " site", which the first
     * test reads back from $geo.
     */
    private static void create(String name, String adminPw) throws Exception {
        run("create-empty-system", "-name", name, "-dispname", name + " site", "-adminpw", adminPw, "-dbhost", "127.0.0.1",
                "-dbport", "1527", "-roleuser", "u", "-rolepw", "p", "-dbtype", DockerAutoMigrate.derbyDbType);
    }

    private static void open(String name) throws Exception {
        // Opens a system directly on the embedded server in tools mode, and the AfterEach hook
        // closes it.
        CoreDatabaseServer.open(name, false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @Test
    void createEmptySystemWithCcnLicensedMakesAWholeSystem() throws Exception {
        create("cli-ccn1", "Secret1");

        open("cli-ccn1");
        try (CoreDataSession session = CoreDataSession.open()) {
            assertEquals("cli-ccn1 site", session.getExpectedNode("$geo").getDisplayName());
            // CCN is licensed, so the new system has use_ccn set.
            assertTrue(session.getExpectedNode("/trees/config/system/ccn_settings/use_ccn").asBoolean().getValue());
            // the prebuilt site with its BACnet/IP network
            assertFalse(session.getExpectedNode("/trees/network").getChildren().isEmpty());
        }
        // The administrator's password is the one given to create-empty-system.
        assertEquals("administrator", Operator.getOperator("administrator", "Secret1", true, true, "test").getLoginName());
    }

    @Test
    void languageListsTheActiveLanguagesAndChangesThem() throws Exception {
        create("cli-lang1", "Secret1");

        String out = run("language", "-a", "-system", "cli-lang1");
        // Only English is active at first, even though the German pack is installed.
        assertTrue(out.contains("activeLangExt=en"), out);
        assertFalse(out.contains("activeLangExt=de"), out);
        // Each command opens the system itself, so the server is closed between commands.
        CoreDatabaseServer.close();
        // After this change de is active and listed ahead of en, and it is first in activelocales.
        run("language", "-s", "de", "-S", "de", "-system", "cli-lang1");
        CoreDatabaseServer.close();
        out = run("language", "-a", "-system", "cli-lang1");
        assertTrue(out.contains("activeLangExt=en"), out);
        assertTrue(out.indexOf("activeLangExt=de") < out.indexOf("activeLangExt=en"), out);
        CoreDatabaseServer.close();

        open("cli-lang1");
        try (CoreDataSession session = CoreDataSession.open()) {
            assertEquals("de", session.getRoot().eval("$cfg/activelocales/0"));
        }
    }

    @Test
    void resetEmptyPasswordsGivesTheAdministratorWithNoPasswordTheTemporaryOne() throws Exception {
        // The administrator gets an empty password, which reset-empty-passwords then replaces.
        create("cli-pw1", "");
        open("cli-pw1");
        try (CoreDataSession session = CoreDataSession.open(1)) {
            // an operator made as the server makes one, from the operator template
            session.getExpectedNode("/trees/config/operators/operatorlist").createNewChild("op2");
            session.commit();
        }
        // Commits the root session to the database, so the command, opening the system afresh,
        // sees op2.
        CoreDataSession.getRootSession().commitRootToDB();
        CoreDatabaseServer.close();

        // The administrator has no password, so it receives Temp123 and is marked as temporary.
        run("reset-empty-passwords", "-system", "cli-pw1", "-temppw", "Temp123");

        open("cli-pw1");
        assertEquals("administrator", Operator.getOperator("administrator", "Temp123", true, true, "test").getLoginName());
        try (CoreDataSession session = CoreDataSession.open()) {
            assertTrue(session.getExpectedNode("/trees/config/operators/operatorlist/administrator/password_is_temporary").asBoolean().getValue());
        }
    }

    @Test
    void createSystemStatsWritesTheAddOnStatisticsOfASystem() throws Exception {
        create("cli-stats1", "Secret1");

        run("create-system-stats", "-system", "cli-stats1");

        // The command writes into the system's folder a file named imported- followed by the
        // current date.
        String json = Files.readString(new File(systems, "cli-stats1/imported-" + LocalDate.now() + ".json").toPath());
        assertTrue(json.contains("\"addon-databases\""), json);
    }

    @Test
    void anOperatorExportedFromOneSystemLogsIntoAnotherWithItsPasswordAndRole() throws Exception {
        create("cli-from1", "Secret1");
        create("cli-to1", "Other1");
        open("cli-from1");
        try (CoreDataSession session = CoreDataSession.open(1)) {
            CoreNode roles = session.getExpectedNode("/trees/config/roles");
            // The viewer role is cloned from the administrator role, so it holds the same
            // privileges, which the final assertion compares.
            CoreNode role = session.getExpectedNode("/trees/config/roles/administrator").clone(roles, "viewer");
            role.setDisplayName("Viewer");
            CoreNode op = session.getExpectedNode("/trees/config/operators/operatorlist").createNewChild("jane");
            op.setAttribute(CoreNode.KEY, "jane");
            op.getExpectedChild("password").setValueString("Jane1234");
            // The operator's roles child refers to the role by its path through the TARGET
            // attribute.
            op.getExpectedChild("roles").createNewChild().setAttribute(CoreNode.TARGET, role.getPath());
            session.commit();
        }
        CoreDataSession.getRootSession().commitRootToDB();
        CoreDatabaseServer.close();
        // The clipping file carries the operators from one system to the other.
        File clip = new File(systems, "cli-operators.clipping");

        String out = run("export-operators", "-system", "cli-from1", "-systemsDir", systems.getPath(), "-clipFile", clip.getPath());
        assertTrue(out.contains("Successfully exported operators"), out);
        out = run("import-operators", "-system", "cli-to1", "-systemsDir", systems.getPath(), "-clipFile", clip.getPath());

        assertTrue(out.contains("Successfully imported operators clipping"), out);
        open("cli-to1");
        assertEquals("jane", Operator.getOperator("jane", "Jane1234", true, true, "test").getLoginName());
        try (CoreDataSession session = CoreDataSession.open()) {
            // The imported reference must resolve to a viewer role in the target system with the
            // same display name and privilege keys.
            CoreNode role = CoreNode.getTargetCoreNode(Operator.getOperatorNode(session, "jane").getExpectedChild("roles").getOnlyChild());
            assertEquals("/trees/config/roles/viewer", role.getPath());
            assertEquals("Viewer", role.getDisplayName());
            assertEquals(privilegeKeys(session.getExpectedNode("/trees/config/roles/administrator")), privilegeKeys(role));
        }
    }

    /** The privilege numbers a role holds (the keys below its privilegelist). */
    private static Set<Integer> privilegeKeys(CoreNode role) {
        // Collected into a set, so two roles match when they hold the same keys in any order.
        Set<Integer> keys = new TreeSet<>();
        for (CoreNode priv : role.getExpectedChild("privilegelist").getChildren()) keys.add(priv.getIntAttribute(CoreNode.KEY));
        return keys;
    }

    @Test
    void upgradeSystemOfAMissingSystemSaysSo() throws Exception {
        // The child writes its progress to this file in the systems folder.
        File progress = new File(systems, "cli-progress.txt");
        Process p = child("upgrade-system", "-system", "nosuch", "-progress", progress.getPath());
        // Reading all output before waitFor keeps a full pipe from blocking the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        // Exit status 100 is what upgrade-system ends with when the system is missing.
        assertEquals(100, p.exitValue(), out);
        String written = Files.readString(progress.toPath());
        assertFalse(written.contains("NullPointerException"), written);
        assertTrue(written.contains("Cannot find db.properties for system: "), written);
        // The message names the path of the missing system's folder.
        assertTrue(written.contains(File.separator + "nosuch"), written);
    }

    /** A JVM of its own that begins behind the licence check and runs one command line (upgrade-system ends its JVM). */
    private static Process child(String... args) throws Exception {
        Set<String> cp = new LinkedHashSet<>();
        // This JVM's class path plus each URL class loader entry, kept unique in first-seen order.
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) cp.add(e);
        for (ClassLoader l = NewSystemCommandsTest.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader) {
                for (URL u : ((URLClassLoader) l).getURLs()) cp.add(new File(u.toURI()).getAbsolutePath());
            }
        }
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Dderby.stream.error.file=" + new File(systems, "cli-derby.log"),
                "-cp", String.join(File.pathSeparator, cp), NewSystemCommandsTest.class.getName()));
        cmd.addAll(List.of(args));
        // Runs from the current working directory, so the child resolves relative paths as the
        // test does.
        return new ProcessBuilder(cmd).directory(new File(".").getAbsoluteFile()).redirectErrorStream(true).start();
    }

    /**
     * Entry point for the child JVM. It begins the same licence, enters a test installation of its
     * own, runs one command line and exits with 0. A command that ends the JVM first sets the
     * status itself.
     */
    public static void main(String[] args) throws Exception {
        LicensedState.begin("WC", "WS", "8.0", LICENCE);
        File b = CoreTestSystems.enter();
        run(args);
        System.exit(0);
    }
}
