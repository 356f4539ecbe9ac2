package com.callazo.green.update;

import com.callazo.green.update.entries.UpdateInfoCollection;
import com.callazo.green.update.manifest.Manifest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public interface UpdateManager
{
    /**
     * Entries under these prefixes are metadata and are never extracted into the product
     * directory.
     */
    public static final String META_INF_ENTRY = "META-INF/";
    public static final String MANIFEST_ENTRY = "META-INF/manifest.xml";
    /**
     * The prefix is joined directly to the nested file name, so it must keep its trailing slash.
     */
    public static final String EMBEDDED_UPDATES_ENTRY = "META-INF/embedded_updates/";

    /**
     * Have any updates been applied at all?
     * @return True if we have any updates applied
     */
    public boolean haveAnyUpdatesBeenApplied();

    /**
     * Returns the UpdateInfoCollection
     * @return The UpdateInfoCollection object
     * @throws Exception Errors during reading
     */
    @NotNull
    UpdateInfoCollection getUpdateInfo() throws Exception;

    /**
     * Has the update described by <code>manifest</code> been applied?
     *
     * @param manifest This is our manifest.xml that specifies the name and version of the update
     * @return Returns true if this update has been applied
     */
    public boolean hasUpdateBeenApplied(@NotNull Manifest manifest);

    /**
     * Returns this update file's root manifest
     * @param inFile Update file to be examined
     * @return This Update file's root manifest
     * @throws IOException Reading errors or a missing manifest
     */
    @NotNull
    public Manifest getTopManifestInUpdate(@NotNull File inFile) throws IOException;

    /**
     * Reads the manifest data from <code>inputStream</code> and closes the stream when done
     *
     * @param inputStream Needs to be a stream of manifest.xml data from a ZIP file
     * @return The manifest object
     * @throws IOException Parsing/IO errors
     */
    @NotNull
    public Manifest readManifestAndClose(@NotNull InputStream inputStream) throws IOException;

    /**
     * Creates a blank Manifest
     *
     * @return A blank manifest object
     */
    @NotNull
    Manifest createNewManifest();

    /**
     * Creates a blank manifest of the given type; the no-argument form uses UpdateType.Patch.
     */
    @NotNull
    Manifest createNewManifest(@NotNull UpdateType type);


    /**
     * Applies any pending updates.
     * @param validator Validator used while updating
     * @return True for successful update(s), False otherwise
     */
    boolean applyPendingUpdates(final UpdateValidator validator);
}
