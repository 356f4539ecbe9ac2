/*
 * Declares the accessors of an update manifest: type, format version, creation date, notes, file
 * name, supported builds and dist:install pairs, and items to delete, plus checks for a given
 * build or pair.
 */
package com.callazo.green.update.manifest;

import com.callazo.green.update.UpdateType;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface Manifest
{
    /**
     * Highest manifest format accepted; ManifestAbstract.validate rejects any higher version, and
     * new manifests are created with this one.
     */
    public static final int LATEST_VERSION = 2;

    @NotNull
    public UpdateType getType();
    public void setType(@NotNull UpdateType updateType);

    public int getVersion();

    @NotNull
    public Date getCreatedDate();
    public void setCreatedDate(@NotNull Date date);

    @NotNull
    public String getNotes();
    public void setNotes(@NotNull String notes);

    @NotNull
    public String getFileName();
    public void setFileName(@NotNull String filename);

    @NotNull
    public List<String> getBuildsSupported();
    public void setBuildsSupported(@NotNull List<String> builds);
    public boolean isBuildSupported(@NotNull String build);
    
    @NotNull
    public List<String> getDistInstallPairsSupported();
    public boolean isDistInstallPairSupported(String pair);
    public void setDistInstallPairsSupported(@NotNull List<String> pairs);

    @NotNull
    public List<String> getItemsToDelete();
    public void setItemsToDelete(List<String> itemsToDelete);

    public void applyUpdate();
}
