/*
 * Each test writes a zip holding only an info.xml into a temporary folder and gets its extension
 * from the shared DriverAppManager singleton. It then points the extension's class loader supplier
 * at the test's own loader before asking for the driver, so the name in info.xml is resolved
 * against the test classes. The extension's name and identity come from the file, and the driver
 * is checked by type and by the API version it reports.
 */
package com.callazo.green.driversupport.data.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.purple.driver.api.DeviceDriver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A driver archive becomes a driver extension named after its file, and its device driver is the
 * class its info.xml names, loaded through the class loader of the driver's web context; an
 * archive naming no driver, or a class that does not load, gives no driver.
 */
class DriverExtensionTest
{
    /**
     * Public and static so the extension can load and create it by its binary name; the version it
     * returns, 3, is what the first test checks.
     */
    public static class SampleDriver implements DeviceDriver
    {
        public int getApiVersion()
        {
            return 3;
        }
    }

    /**
     * Writes one info.xml entry with the given text as UTF-8 and no other entries.
     */
    private static File driverZip(Path dir, String name, String info) throws IOException
    {
        File file = dir.resolve(name).toFile();
        // Try-with-resources closes the stream, which finishes the zip, before the file is handed
        // to the manager.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file.toPath())))
        {
            out.putNextEntry(new ZipEntry("info.xml"));
            out.write(info.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    void loadsTheDriverNamedInTheArchive(@TempDir Path dir) throws Exception
    {
        // The '#' in "pump#2.driver" is meant to show in the name as '-', and the ".driver" suffix
        // is dropped, giving "pump-2".
        File file = driverZip(dir, "pump#2.driver",
                "<extension><display-name>Pump</display-name><device-driver>" + SampleDriver.class.getName() + "</device-driver></extension>");

        DriverExtension extension = DriverAppManager.singleton.getOrCreateDriverExtension(file);
        // Without this supplier the class named in info.xml would be looked up through the driver
        // web context's loader, which has not been set up in this test.
        extension.setClassLoaderSupplier(() -> getClass().getClassLoader());

        assertEquals("pump-2", extension.getName());
        // The manager keeps the extension by its file, so a later lookup returns the very same
        // object.
        assertSame(extension, DriverAppManager.singleton.getDriverExtension(file));
        assertTrue(extension.getDeviceDriver() instanceof SampleDriver);
        assertEquals(3, extension.getDeviceDriver().getApiVersion());
    }

    @Test
    void noDriverWhenNoneNamedOrNotLoadable(@TempDir Path dir) throws Exception
    {
        DriverExtension none = DriverAppManager.singleton.getOrCreateDriverExtension(
                driverZip(dir, "fan.driver", "<extension><display-name>Fan</display-name></extension>"));
        none.setClassLoaderSupplier(() -> getClass().getClassLoader());
        DriverExtension missing = DriverAppManager.singleton.getOrCreateDriverExtension(
                driverZip(dir, "valve.driver", "<extension><device-driver>no.such.Driver</device-driver></extension>"));
        missing.setClassLoaderSupplier(() -> getClass().getClassLoader());

        // NO_DRIVER is a shared constant, so both cases are checked by identity: one archive has
        // no device-driver element and the other names a class that does not exist.
        assertSame(DriverExtension.NO_DRIVER, none.getDeviceDriver());
        assertSame(DriverExtension.NO_DRIVER, missing.getDeviceDriver());
    }
}
