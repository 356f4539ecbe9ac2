package com.callazo.green.securityreview;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Security review snapshot of an installation without a system: the web server's TLS settings as
 * stored, the web server certificate (here a self-signed one that has expired), no updates applied
 * and no secure mail. Runs in a JVM of its own, as the settings are read from the working directory.
 */
class SecurityReviewCollectorTest
{
    @TempDir
    Path install;

    private static String classPath()
    {
        Set<String> entries = new LinkedHashSet<>();
        for (ClassLoader loader = SecurityReviewCollectorTest.class.getClassLoader(); loader != null; loader = loader.getParent())
            if (loader instanceof URLClassLoader)
                for (URL url : ((URLClassLoader) loader).getURLs())
                    entries.add(new File(url.getPath()).getAbsolutePath());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            entries.add(new File(entry).getAbsolutePath());
        return String.join(File.pathSeparator, entries);
    }

    private Process run(Path log, String... command) throws Exception
    {
        return new ProcessBuilder(command).directory(install.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
    }

    @Test
    void reviewsTlsSettingsAndAnExpiredSelfSignedCertificate() throws Exception
    {
        FileUtils.copyDirectory(new File("install/webserver"), install.resolve("webserver").toFile());
        Path conf = Files.createDirectories(install.resolve("programdata/webserver_base/conf"));
        String bin = new File(System.getProperty("java.home"), "bin").getPath();
        Path log = install.resolve("run.log");

        Process keytool = run(log, bin + "/keytool", "-genkeypair", "-keystore", conf.resolve("keystore").toString(),
                "-storepass", "review-pass", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=test.invalid", "-startdate", "-2y", "-validity", "30");
        assertTrue(keytool.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, keytool.exitValue(), Files.readString(log));

        Process review = run(log, bin + "/java", "-Djava.awt.headless=true", "-cp", classPath(),
                SecurityReviewRun.class.getName(), "review-pass");
        boolean ended = review.waitFor(20, TimeUnit.SECONDS);
        review.destroyForcibly().waitFor();
        String out = Files.readString(log, StandardCharsets.ISO_8859_1);
        assertTrue(ended, out);
        String json = out.lines().filter(line -> line.startsWith("REVIEW ")).findFirst().orElseThrow(() -> new AssertionError(out));
        JsonNode data = new ObjectMapper().readTree(json.substring("REVIEW ".length()));

        assertEquals("on", data.get("sslMode").asText());
        assertTrue(data.get("tlsInUse").asBoolean());
        assertEquals(SecurityReviewCollector.ALLOW_TLS_12, data.get("tlsVersion").asText());
        assertFalse(data.get("certificateCustom").asBoolean());
        assertTrue(data.get("certificateExpired").asBoolean());
        assertFalse(data.get("certificateNotYetValid").asBoolean());
        assertTrue(data.get("certificateDefaultSelfSigned").asBoolean());
        assertEquals("CN=test.invalid", data.get("certificateIssuer").asText());
        assertEquals("None", data.get("cumulativeUpdateFilename").asText());
        assertFalse(data.get("secureSMTPEnabled").asBoolean());
        assertEquals(0, data.get("numOperatorsNeverLoggedIn").asInt());
    }
}
