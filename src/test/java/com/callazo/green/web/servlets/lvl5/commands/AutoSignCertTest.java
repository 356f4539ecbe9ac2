/*
 * Runs the autosigncert command against two identical empty PKCS12 keystores, one under the system
 * directory's certs folder and one outside it, and compares the messages it reports. The system
 * directory is redirected to the temp folder for each test and put back afterwards.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.core.main.Core;
import com.callazo.green.web.coreaccess.primitive.SessionRequest;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The web UI's "autosigncert" action reads the CA keystore the request names.
 */
class AutoSignCertTest
{
    @TempDir
    Path tmp;
    /**
     * Captured when JUnit builds the test instance, before the test changes the directory, so
     * restore() can put back the earlier value.
     */
    private final File oldSystemDirectory = Core.getSystemDirectory();

    @AfterEach
    void restore()
    {
        Core.setSystemDirectory(oldSystemDirectory);
    }

    private static void emptyKeystore(Path file) throws Exception
    {
        Files.createDirectories(file.getParent());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream makes an empty keystore, which is then written to disk.
        keyStore.load(null, null);
        try (OutputStream out = new FileOutputStream(file.toFile()))
        {
            // The store password matches the storepass parameter, so a refusal cannot come from a
            // wrong password.
            keyStore.store(out, "storepw".toCharArray());
        }
    }

    private static String run(String keystore)
    {
        Map<String, String> parameters = Map.of("keystore", keystore, "storepass", "storepw", "ref", "sc1", "alias", "");
        AutoSignCert command = new AutoSignCert();
        JscriptMsgList messages = new JscriptMsgList();
        command.setjScriptMessageList(messages);
        command.setRequest(new SessionRequest()
        {
            public String getScheme() { return "https"; }
            public int getLocalPort() { return 443; }
            public String getParameter(String name) { return parameters.get(name); }
            public String getInternationalParameter(String name) { return parameters.get(name); }
            public Enumeration<String> getParameterNames() { return Collections.enumeration(parameters.keySet()); }
        });
        command.execute();
        // The command's outcome is read back from the text of its message list, where failures
        // appear as failed(...) calls.
        return messages.toString();
    }

    @Test
    void opensOnlyAKeystoreInTheSystemKeystoreFolder() throws Exception
    {
        Path system = tmp.resolve("system");
        Core.setSystemDirectory(system.toFile());
        Path inFolder = system.resolve("certs").resolve("ca.p12");
        Path elsewhere = tmp.resolve("elsewhere").resolve("ca.p12");
        emptyKeystore(inFolder);
        emptyKeystore(elsewhere);

        // a keystore in the folder is opened (it holds no CA, so no alias is found)
        assertTrue(run(inFolder.toString()).contains("failed(\"No entries.\")"), run(inFolder.toString()));
        // one outside it is refused unopened
        String outside = run(elsewhere.toString());
        assertTrue(outside.contains("failed("), outside);
        // "No entries." appears only once a keystore has been loaded; both files are the same
        // empty store, so its absence means the path outside the folder stopped the command.
        assertFalse(outside.contains("No entries."), outside);
    }
}
