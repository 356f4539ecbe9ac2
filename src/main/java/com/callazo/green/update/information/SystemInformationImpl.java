/*
 * Answers, from the update information file as it is re-read on each call, whether updates are
 * recorded. It applies an update by extracting it into the product base directory and then calling
 * the manifest's applyUpdate.
 */
package com.callazo.green.update.information;

import com.callazo.green.update.ReadableUpdateFile;
import com.callazo.green.update.UpdateException;
import com.callazo.green.update.manifest.Manifest;
import com.callazo.green.update.wrapper.WrapperManager;

import org.jetbrains.annotations.NotNull;

/**
 * SystemInformation over the update information file and the product base directory.
 */
public class SystemInformationImpl implements SystemInformation
{
    @Override
    public boolean haveAnyUpdatesBeenApplied()
    {
        return !UpdateInfoFile.getInstance().getUpdateInfoCollection().isEmpty();
    }

    /**
     * An update counts as applied when a record with its type, file name and created date exists.
     */
    @Override
    public boolean hasUpdateBeenApplied(@NotNull Manifest manifest)
    {
        // The manifest's created date is formatted in the precise pattern so it matches the text
        // stored in the records.
        return UpdateInfoFile.getInstance().getUpdateInfoCollection()
                .contains(manifest.getType(), manifest.getFileName(), UpdateInfoFile.createdDateText(manifest));
    }

    @Override
    public void applyUpdate(@NotNull ReadableUpdateFile update) throws UpdateException
    {
        Manifest manifest = update.getManifest();
        // Both checks run before extraction, so an update that was already applied, or a history
        // file that cannot be written, leaves the product files untouched.
        if (hasUpdateBeenApplied(manifest))
            throw new UpdateException("Update '" + manifest.getFileName() + "' has already been applied");
        if (!UpdateInfoFile.getInstance().canWrite())
            throw new UpdateException("No write permission to maintain update information file");

        update.extract(WrapperManager.getInstance().getProductWrapper().getBaseDir());
        // By this point the files are already extracted. A RuntimeException from the manifest is
        // rethrown as UpdateException, so callers see a single checked exception type.
        try
        {
            manifest.applyUpdate();
        }
        catch (RuntimeException e)
        {
            throw new UpdateException("Update '" + manifest.getFileName() + "' was extracted but could not be recorded", e);
        }
    }
}
