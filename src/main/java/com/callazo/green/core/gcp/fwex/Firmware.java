package com.callazo.green.core.gcp.fwex;

import com.callazo.green.common.CJException;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;

/**
 * <p>This is a Firmware Image file.  A corresponding manifest file corresponds to this file.</p>
 */
public class Firmware
{
    private Manifest manifest;
    private File firmwareFile; // This File object is a representation of the bundle's zip file.
    private String manifestName; // The name of the manifest file, such as 'mstp.manifest'
    /**
     * Extraction goes to a subdirectory of java.io.tmpdir named after the constructing thread.
     * Threads with different names therefore extract into separate directories. Extracted files
     * are not deleted here.
     */
    private File tmpDir = new File(System.getProperty("java.io.tmpdir"), Thread.currentThread().getName());

    /**
     * The file is stored as given; its existence is not checked.
     */
    public Firmware(File firmwareFile, String manifestName) throws CJException
    {
        this.firmwareFile = firmwareFile;
        this.manifestName = manifestName;
    }

    /**
     * Construct a firmware object with the filename and the manifest name.
     *
     * @param firmwareFileName The name of the firmware file,
     * @param manifestName     The manifest name.
     * @throws CJException
     */
    public Firmware(final String firmwareFileName, final String manifestName) throws CJException
    {
        this.firmwareFile = getFirmwareFile(firmwareFileName);
        this.manifestName = manifestName;
    }

    /**
     * Create a manifest from the firmware.
     *
     * @return The manifest.
     */
    public Manifest getManifest() throws CJException
    {
        // The manifest is parsed on first use and cached for the lifetime of this object.
        if (manifest == null)
            initManifest();
        return manifest;
    }

    /**
     * Get the original firmware file.  This is used for creating the optimized firmware file.
     *
     * @return - Firmware file
     * @throws IOException
     */
    ZippedFile getFirmwareFile() throws IOException
    {
        // A new ZippedFile is opened on every call, and the caller must close it.
        return new ZippedFile(firmwareFile);
    }

    private void initManifest() throws CJException
    {
        // The zip is closed once the manifest has been extracted and parsed. Any failure, whatever
        // its type, is rethrown as a CJException naming the manifest.
        try (ZippedFile zippedFile = new ZippedFile(firmwareFile))
        {
            ZipEntry manifestEntry = zippedFile.getEntry(manifestName);
            manifest = new Manifest(extract(zippedFile, manifestEntry));
        }
        catch (Exception ex)
        {
            throw new CJException("Could not initialize firmware image for " + manifestName, ex);
        }
    }

    private File extract(ZippedFile zippedFile, ZipEntry zipEntry) throws IOException
    {
        File file = new File(tmpDir, zipEntry.getName());
        zippedFile.extractEntry(file, zipEntry, tmpDir);
        return file;
    }

    public void showTempDir()
    {
        System.out.println("java.io.tmpDir=" + System.getProperty("java.io.tmpdir"));
        System.out.println("Current Thread: " + Thread.currentThread().getName());
        System.out.println("TmpDir = " + tmpDir.getAbsolutePath());
    }

    /**
     * Resolves to <system dir>/drivers/<name>.firmware; for example, "mstp" resolves to
     * drivers/mstp.firmware. Throws if that file does not exist.
     */
    private static File getFirmwareFile(final String name) throws CJException
    {
        final File file = new File(
                Core.getSystemDirectory(), "drivers" + File.separator + name + ".firmware");
        if (!file.exists())
        {
            throw new CJException("The firmware image file '" + name + ".firmware' does not exist.");
        }
        return file;
    }
}
