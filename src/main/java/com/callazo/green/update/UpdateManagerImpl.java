package com.callazo.green.update;

import com.callazo.green.update.entries.UpdateInfoCollection;
import com.callazo.green.update.information.SystemInformation;
import com.callazo.green.update.information.SystemInformationImpl;
import com.callazo.green.update.information.UpdateInfoFile;
import com.callazo.green.update.launcher.Updater;
import com.callazo.green.update.manifest.Manifest;
import com.callazo.green.update.manifest.ManifestFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;

public class UpdateManagerImpl implements UpdateManager
{
    SystemInformation systemInformation = new SystemInformationImpl();

    @Override
    public boolean haveAnyUpdatesBeenApplied()
    {
        return systemInformation.haveAnyUpdatesBeenApplied();
    }

    @Override
    @NotNull
    public UpdateInfoCollection getUpdateInfo() throws Exception
    {
        UpdateInfoFile updateInfoFile = UpdateInfoFile.getInstance();
        return updateInfoFile.getUpdateInfoCollection();
    }

    @Override
    public boolean hasUpdateBeenApplied(@NotNull Manifest manifest)
    {
        return systemInformation.hasUpdateBeenApplied(manifest);
    }

    public void applyUpdate(@NotNull ReadableUpdateFile update) throws UpdateException
    {
        systemInformation.applyUpdate(update);
    }

    /**
     * Returns the manifest data from the manifest.xml file of the passed in update file
     *
     * @param inFile The update file we are getting the manifest data of
     * @return The manifest object corresponding to the manifest.xml data of the specified update file
     * @throws IOException Reading errors or a missing manifest
     */
    @Override
    @NotNull
    public Manifest getTopManifestInUpdate(@NotNull File inFile) throws IOException
    {
        // ZipFile allows direct lookup of the manifest entry without scanning, unlike
        // ReadableUpdateFile.
        ZipFile zip = new ZipFile(inFile.getPath());
        try
        {
            ZipEntry manifestEntry = zip.getEntry(MANIFEST_ENTRY);
            if(manifestEntry == null)
                throw new IOException("Missing manifest in update file '"+inFile.getName()+'\'');
            // The entry stream is closed by readManifestAndClose, and the finally closes the
            // ZipFile itself.
            return readManifestAndClose(zip.getInputStream(manifestEntry));
        }
        finally
        {
            zip.close();
        }
    }

    /**
     * Returns the manifest object corresponding to the passed in manifest data
     *
     * @param is The manifest.xml data as an InputStream
     * @return The manifest object corresponding to the passed in manifest data
     * @throws IOException File reading/parsing error
     */
    @Override
    @NotNull
    public Manifest readManifestAndClose(@NotNull InputStream is) throws IOException
    {
        return ManifestFactory.readAndClose(is);
    }
    /**
     * Returns a new blank manifest object
     *
     * @return A new blank manifest object
     */
    @Override
    @NotNull
    public Manifest createNewManifest()
    {
        // Patch is the default update type.
        return ManifestFactory.createManifest(UpdateType.Patch);
    }

    @Override
    @NotNull
    public Manifest createNewManifest(@NotNull UpdateType updateType)
    {
        return ManifestFactory.createManifest(updateType);
    }

    @Override
    public boolean applyPendingUpdates(final UpdateValidator validator)
    {
        // A new Updater is built for each call and does the actual work.
        final Updater updater = new Updater(this, validator);
        return updater.updateProduct();
    }

}
