/*
 * Starts this JVM's server as the child, then waits for a parent launched as a separate process to
 * push its data, and reads the child's database to confirm it arrived. The setup opens the child
 * system, writes its hierarchical-server settings, copies the web root and starts an embedded
 * Tomcat with an HTTPS connector on a free loopback port. The test passes that port and the shared
 * password to the parent on its command line. The parent's output goes to a log file, which is
 * printed and searched for its success line.
 */
package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.LicensedState;
import com.callazo.green.config.foundation.services.HierarchicalServerService;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Two servers on loopback, behind the licence check: this JVM is a child system (its geographic
 * root pushed down below a navigation link, the hierarchical-server password set, its parent's
 * address in its settings) serving the root web app over HTTPS; a parent system in a JVM of its own
 * ({@link HSParentRun}) links to it and sends it, through the SOAP services HSSchedule (Schedule)
 * and HSOperator, its schedule and a new operator, which the child then holds.
 */
class HierarchicalServersTest
{
    /**
     * Set on the child here and passed to the parent as its second argument, so the same value is
     * set on both systems.
     */
    private static final String PASSWORD = "Hs-Secret-1";
    private static Tomcat tomcat;
    /**
     * Bound port of the HTTPS connector, known only after Tomcat has started.
     */
    private static int port;

    @BeforeAll
    static void start() throws Exception
    {
        // The licence with the SOAP feature is begun before the system is made, as the parent does
        // too.
        LicensedState.begin("WC", "WS", "8.0", "product.config.features=soap");
        File base = CoreTestSystems.enter();
        CoreTestSystems.create("child1");
        CoreDatabaseServer.open("child1", false, true, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            HSUtil.setPassword(cs, PASSWORD);
            // The parent's address in the child's settings is loopback, where the parent process
            // runs.
            cs.getExpectedNode("/trees/config/system/hierarchical_servers/hs_parent_addr").setValueString("127.0.0.1");
            HierarchicalServerService.addHSTree(cs);
            cs.commit();
        }
        // The web app below is served from the product's web root, so the installation's web root
        // is copied there first.
        FileUtils.copyDirectory(new File("install/webroot"), CJProductDirectories.getWebrootDir());

        // a self-signed key for the HTTPS connector
        File keystore = new File(base, "child.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "tomcat", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0, new String(keytool.getInputStream().readAllBytes()));

        tomcat = new Tomcat();
        tomcat.setBaseDir(new File(base, "tomcat").getPath());
        Connector https = new Connector();
        // Port 0 lets the system pick a free port; the address property binds the connector to
        // loopback only.
        https.setPort(0);
        https.setProperty("address", "127.0.0.1");
        https.setScheme("https");
        https.setSecure(true);
        https.setProperty("SSLEnabled", "true");
        SSLHostConfig ssl = new SSLHostConfig();
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.RSA);
        certificate.setCertificateKeystoreFile(keystore.getAbsolutePath());
        certificate.setCertificateKeystorePassword("changeit");
        certificate.setCertificateKeyAlias("tomcat");
        ssl.addCertificate(certificate);
        https.addSslHostConfig(ssl);
        tomcat.getService().addConnector(https);
        // Made Tomcat's default connector, so Tomcat does not create a plain HTTP one of its own.
        tomcat.setConnector(https);
        org.apache.catalina.Context context = tomcat.addWebapp("", CJProductDirectories.getWebrootDir().getAbsolutePath());
        // The web app loads classes through the test's class loader, so it shares this JVM's core
        // classes and their static state, including the open database.
        context.setParentClassLoader(HierarchicalServersTest.class.getClassLoader());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        // Read after start, when port 0 has been replaced by the bound port.
        port = https.getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
        CoreTestSystems.leave();
    }

    /** This JVM's class path, for the parent's JVM. */
    static String classPath()
    {
        Set<String> entries = new LinkedHashSet<>();
        // Walks the loader chain for URL class loaders, then adds java.class.path, which holds the
        // entries when the application loader is not a URL class loader; the linked set keeps
        // first-seen order and drops duplicates.
        for (ClassLoader loader = HierarchicalServersTest.class.getClassLoader(); loader != null; loader = loader.getParent())
            if (loader instanceof URLClassLoader)
                for (URL url : ((URLClassLoader) loader).getURLs())
                    entries.add(new File(url.getPath()).getAbsolutePath());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            entries.add(new File(entry).getAbsolutePath());
        return String.join(File.pathSeparator, entries);
    }

    @Test
    void parentSendsItsScheduleAndAnOperatorToTheChild() throws Exception
    {
        try (CoreDataSession cs = CoreDataSession.open())
        {
            // The child starts without a schedule on its geographic root, so the later check can
            // pass only through what the parent sent.
            assertFalse(cs.getExpectedNode("/trees/geographic").hasSchedule());
        }
        File log = File.createTempFile("hsparent", ".log");
        // A separate program data folder keeps the parent's installation state apart from this
        // JVM's.
        File programData = Files.createTempDirectory("hsparent").toFile();
        Process parent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Dcjprogramdata.dir=" + programData, "-cp", classPath(),
                HSParentRun.class.getName(), "127.0.0.1:" + port, PASSWORD)
                .redirectErrorStream(true).redirectOutput(log).start();
        // Waits up to three minutes; a parent still running then is killed and waited for, and the
        // assertion below fails.
        boolean ended = parent.waitFor(180, TimeUnit.SECONDS);
        if (!ended)
            parent.destroyForcibly().waitFor();
        // ISO-8859-1 decodes every byte, so the log is readable whatever the parent wrote into it.
        String out = Files.readString(log.toPath(), StandardCharsets.ISO_8859_1);
        System.out.println(out);
        // Passes only when the parent ended in time, exited with status 0 and printed its success
        // line; the log is the failure message.
        assertTrue(ended && parent.exitValue() == 0 && out.contains("SENT"), out);

        try (CoreDataSession cs = CoreDataSession.open())
        {
            // the parent's schedule, on the same location of the child
            assertTrue(cs.getExpectedNode("/trees/geographic").hasSchedule());
            // the parent's operator, with its name
            assertEquals("Bob Builder", Operator.getOperatorNode(cs, "bob").getDisplayName());
        }
    }
}
