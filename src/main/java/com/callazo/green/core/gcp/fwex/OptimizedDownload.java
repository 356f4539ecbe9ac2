/*
 * Builds a download from the original firmware zip by making one Bundle for each entry in an
 * optimized manifest, in manifest order. If a manifest entry has no zip entry with the same name,
 * a CJException is thrown. The zip stays open because every bundle shares it, until close is
 * called.
 */
package com.callazo.green.core.gcp.fwex;

import com.callazo.green.common.CJException;
import com.callazo.green.common.ZippedFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

public class OptimizedDownload
{
    private List<Bundle> bundles = new ArrayList<>();

    private ZippedFile zippedFile;

    OptimizedDownload(final Firmware originalFirmware, final Manifest optimizedManifest) throws CJException
    {
        try
        {
            // The open zip is kept because every Bundle is created over it; callers must call
            // close when done with the bundles.
            this.zippedFile = originalFirmware.getFirmwareFile();
            initialize(optimizedManifest);
        }
        catch(IOException e)
        {
            // The firmware file may not have been opened yet
            String fileName = zippedFile != null ? zippedFile.getName() : "unknown";
            throw new CJException("Error creating optimized download for file: " + fileName + ".", e);
        }
    }

    private void initialize(final Manifest optimizedManifest) throws CJException
    {
        List<ZipEntry> entries = zippedFile.getEntries();
        List<Entry> mainList = optimizedManifest.getEntries();
        for (Entry mainEntry : mainList)
        {
            boolean hasEntry = false;
            // The scan is linear, and names must match exactly. Only the first zip entry with that
            // name produces a bundle.
            for (ZipEntry entry : entries)
            {
                if (mainEntry.getName().equals(entry.getName()))
                {
                    bundles.add(getBundleFromFile(mainEntry));
                    hasEntry = true;
                    break;
                }
            }
            if (!hasEntry)
            {
                throw new CJException("Error creating optimized download for file: " + zippedFile.getName() + ". Missing " + mainEntry.getName() + ".");
            }
        }
    }

    public List<Bundle> getBundles()
    {
        return bundles;
    }

    public int size()
    {
        return bundles.size();
    }

    Bundle getBundleFromFile(final Entry manifestEntry)
    {
        return new Bundle(manifestEntry, zippedFile);
    }

    public void close()
    {
        // closeQuietly ignores a null file and swallows any error raised while closing.
        IOUtils.closeQuietly(zippedFile);
    }
}
