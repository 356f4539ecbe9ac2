/*
 * Writes .addon zips into ExtensionManager's add-ons folder, which lies under a temporary base
 * fixed once for the class. Each zip has an info.xml for application h5test plus an empty classes
 * folder. Each check builds a fresh BasicExtensionLord for that application, whose enabler always
 * names h5demo as enabled and allows unsigned add-ons or not as asked. An add-on with no signature
 * counts as enabled only when unsigned add-ons are allowed, and an add-on that asks for a licence
 * file it lacks fails verification. Every archive written is deleted once all tests are done.
 */
package com.callazo.green.extensionsupport.impl.loader;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.impl.AddOnExtensionImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BasicExtensionLordTest
{
    /**
     * The same name is the supported application in info.xml, the prefix of the classes folder and
     * the lord's application, so the written add-ons target the lord under test.
     */
    private static final String APP = "h5test";

    /**
     * Static, so JUnit makes one folder for the whole class, which lets BeforeAll use it.
     */
    @TempDir
    static Path base;

    /**
     * Records each archive written so that removeAddons can delete it; writing the same name twice
     * records it only once.
     */
    private static final Set<File> written = new HashSet<>();

    @BeforeAll
    static void directories()
    {
        // must precede the first use of ExtensionManager, which fixes its add-ons directory
        CJProductDirectories.init(new StandardCJDirectory(base.toFile()));
    }

    @AfterAll
    static void removeAddons()
    {
        for (File file : written)
            file.delete();
    }

    private static File writeAddon(String name, String infoBody) throws IOException
    {
        // Read at call time, after BeforeAll has set the directories, so the archives go under the
        // temporary base.
        File dir = ExtensionManager.addOnsDir;
        dir.mkdirs();
        File file = new File(dir, name + ".addon");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file.toPath())))
        {
            out.putNextEntry(new ZipEntry("info.xml"));
            // For h5demo the entry reads
            // <extension><supported-applications><application>h5test</application></supported-applications><display-name>Demo</display-name></extension>.
            out.write(("<extension><supported-applications><application>" + APP + "</application></supported-applications>"
                       + infoBody + "</extension>").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            // The trailing slash makes this a directory entry, so the archive has an
            // h5test/classes folder with nothing in it.
            out.putNextEntry(new ZipEntry(APP + "/classes/"));
            out.closeEntry();
        }
        written.add(file);
        return file;
    }

    private static BasicExtensionLord<Runnable, Object> lord(boolean allowsUnsigned)
    {
        // Enabling does nothing, the enabled set is always just h5demo, and whether unsigned
        // add-ons are allowed comes from the argument.
        ExtensionEnabler enabler = new ExtensionEnabler()
        {
            public void enableExtensions(Set<String> extensionNames)
            {
            }

            public Set<String> getEnabledExtensions()
            {
                return Collections.singleton("h5demo");
            }

            public boolean allowsUnsignedAddons()
            {
                return allowsUnsigned;
            }
        };
        return new BasicExtensionLord<>(APP, Runnable.class, "runnable-provider", () -> null, enabler, null);
    }

    private static Set<String> names(Set<Extension> extensions)
    {
        // Compares by name only, as a set, so the order of the found extensions does not matter.
        return extensions.stream().map(Extension::getName).collect(Collectors.toSet());
    }

    /** Job 9: an add-on that carries no signature is found but not enabled. */
    @Test
    void unsignedAddonIsRefused() throws Exception
    {
        writeAddon("h5demo", "<display-name>Demo</display-name>");

        // Test order is not fixed, so the folder may also hold h5licensed.addon, but the enabler
        // names only h5demo.
        assertEquals(Collections.singleton("h5demo"), names(lord(true).getEnabledExtensions()));
        assertTrue(lord(false).getEnabledExtensions().isEmpty());
    }

    /** An add-on that requires a licence file it does not have fails its licence check. */
    @Test
    void addonMissingItsLicenseFails() throws Exception
    {
        File file = writeAddon("h5licensed", "<license-requirements><license-file id=\"h5licensed\"/></license-requirements>");
        // Built straight from the archive rather than through a lord, so its licence check can be
        // called directly.
        AddOnExtensionImpl addOn = new AddOnExtensionImpl("h5licensed", file, false);

        assertEquals("h5licensed", addOn.getLicenseId());
        // No licence file was written for h5licensed, so the check throws.
        assertThrows(SecurityException.class, () -> addOn.verifyLicenseRequirements(true));
    }
}
