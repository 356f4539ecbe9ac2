/*
 * Each test lays out a fresh installation folder with programdata/properties, makes a new
 * InstallerHost on it, seeds files and host variables, runs one action's install with
 * host.context(), then checks files on disk, host variables and the captured console output.
 * Several tests run an action a second time to check its behaviour on a repeated run or on missing
 * input. The helpers write text as ISO-8859-1 and read it back as Properties.
 */
package com.callazo.installer.actions;

import com.callazo.green.common.CJProduct;
import com.callazo.installer.InstallerHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The installer's actions as the installer runs them (InstallerHost does the host's part), on an
 * installation folder laid out like install/, with the options document of
 * src/test/resources/installer-options.xml.
 */
class InstallerActionsTest
{
    @TempDir
    Path dir;
    Path installation;
    InstallerHost host;

    @BeforeEach
    void layOut() throws IOException
    {
        // Created before the host so actions that update programdata/properties find the folder
        // there.
        installation = Files.createDirectories(dir.resolve("install"));
        Files.createDirectories(installation.resolve("programdata/properties"));
        host = new InstallerHost(installation.toFile());
    }

    /**
     * Properties.load on an InputStream decodes ISO 8859-1, matching how write encodes its text.
     */
    private static Properties load(Path file) throws IOException
    {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file.toFile()))
        {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Returns the written path so a test can keep it for later checks.
     */
    private static Path write(Path file, String text) throws IOException
    {
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void installDateGoesIntoTheSettingsBesideTheirEntries() throws Exception
    {
        // The existing port entry lets the test show the action adds the date without dropping
        // other entries.
        Path settings = write(installation.resolve("programdata/properties/settings.properties"), "webserver.port=8080\n");

        assertTrue(new AddInstallDatePropertyAction().install(host.context()));

        String date = (String) host.variables.get("install.date");
        // The value must be a four-digit year, two-digit month and two-digit day joined by
        // hyphens.
        assertTrue(date.matches("\\d{4}-\\d{2}-\\d{2}"), date);
        Properties written = load(settings);
        assertEquals(date, written.getProperty("install.date"));
        assertEquals("8080", written.getProperty("webserver.port"));

        // without a settings file only the variable is set
        Files.delete(settings);
        // The action must still report success after the settings file is gone, and must not
        // create it.
        assertTrue(new AddInstallDatePropertyAction().install(host.context()));
        assertFalse(Files.exists(settings));
    }

    @Test
    void appsSettingsAndAddOnsMigrateFromThePreviousInstallation() throws Exception
    {
        // The previous installation holds an add-on, its licence, its data, settings that enable
        // it with a different port, and an authentication setting.
        Path previous = dir.resolve("previous");
        write(previous.resolve("programdata/addons/meters.addon"), "addon");
        write(previous.resolve("programdata/licenses/addons/meters.license"), "licence");
        write(previous.resolve("resources/data/addons/meters/data.txt"), "data");
        write(previous.resolve("programdata/properties/settings.properties"), "webserver.enabledaddons=meters\nwebserver.port=81\n");
        write(previous.resolve("programdata/properties/authentication.properties"), "authentication.method=local\n");
        Path settings = write(installation.resolve("programdata/properties/settings.properties"), "webserver.port=80\n");
        // These variables are set before the run so the action has a previous location to migrate
        // from.
        host.variables.put("copyApps", Boolean.TRUE);
        host.variables.put("previousInstallLocation", previous.toString());

        assertTrue(new CopyWebAppFilesAction().install(host.context()));

        assertEquals("addon", new String(Files.readAllBytes(installation.resolve("programdata/addons/meters.addon")), StandardCharsets.ISO_8859_1));
        assertTrue(Files.exists(installation.resolve("programdata/licenses/addons/meters.license")));
        // The data folder lands under programdata/resources in the new installation, though it sat
        // under resources at the old root.
        assertTrue(Files.exists(installation.resolve("programdata/resources/data/addons/meters/data.txt")));
        assertEquals("local", load(installation.resolve("programdata/properties/authentication.properties")).getProperty("authentication.method"));
        Properties migrated = load(settings);
        assertEquals("meters", migrated.getProperty("webserver.enabledaddons"));
        // The enabled add-ons entry is merged in, while the new installation's port 80 wins over
        // the previous 81.
        assertEquals("80", migrated.getProperty("webserver.port"));
        assertTrue(CopyWebAppFilesAction.shouldAddToInstallFlow(host.context()));

        // a second run finds the add-on in place: it is not overwritten, and the action fails with the list
        assertFalse(new CopyWebAppFilesAction().install(host.context()));
        // messages() covers both runs, so this only shows the text appeared at some point during
        // the test.
        assertTrue(host.messages().contains("The following list of files could not be moved"), host.messages());
        assertTrue(host.messages().contains("meters.addon"), host.messages());
    }

    @Test
    void filePermissionsAreSetAndFileTypesAreLeftToThePlatform() throws Exception
    {
        // Three scripts with different expected modes: the logic tool gets no access for others,
        // while server and update stay readable and runnable by all.
        Path tool = write(installation.resolve("bin/logic-tool"), "#!/bin/sh\n");
        Path server = write(installation.resolve("bin/server"), "#!/bin/sh\n");
        Path update = write(installation.resolve("update"), "#!/bin/sh\n");

        assertTrue(new InstallSetFilePermissionsAction().install(host.context()));

        // Reading POSIX permissions needs a POSIX file system, so this test assumes one.
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(tool)));
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(server)));
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(update)));

        // file types are associated in the Windows registry only: elsewhere the action answers done
        assertTrue(new AssociationFileTypesAction().install(host.context()));
        // Neither action printed anything, as the captured output stays empty.
        assertEquals("", host.messages());
    }

    @Test
    void aLicenceFileNamedByTheUserIsCopiedAndStillRefused() throws Exception
    {
        // A licence file whose signature the verifier rejects, as the later assert on the
        // installed copy shows.
        Path licence = write(dir.resolve("my.properties"), "license.product=WCWS21\nlicense.signature.hash=00\n");
        // Records the user's chosen file through the context before install runs.
        InstallLicenseAction.saveLicenseInfo(host.context(), licence.toString(), false, true);

        assertTrue(new InstallLicenseAction().install(host.context()));

        File installed = installation.resolve("programdata/licenses/license.properties").toFile();
        assertEquals("WCWS21", load(installed.toPath()).getProperty("license.product"));
        // The copy is installed even though its signature fails verification, and install still
        // returns true.
        assertFalse(CJProduct.verifySecuredPropertiesFile(installed, "license.signature"));

        // a file that is not there is reported, and nothing is copied over the installed one
        InstallLicenseAction.saveLicenseInfo(host.context(), dir.resolve("missing.properties").toString(), false, true);
        // A missing source still lets install return true, with the problem printed instead.
        assertTrue(new InstallLicenseAction().install(host.context()));
        assertTrue(host.messages().contains("Cannot find license file to copy: " + dir.resolve("missing.properties")), host.messages());
        // The licence installed by the first run is unchanged.
        assertEquals("WCWS21", load(installed.toPath()).getProperty("license.product"));
    }
}
