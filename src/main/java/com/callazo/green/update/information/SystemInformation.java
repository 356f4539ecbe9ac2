package com.callazo.green.update.information;

import com.callazo.green.update.ReadableUpdateFile;
import com.callazo.green.update.UpdateException;
import com.callazo.green.update.manifest.Manifest;

import org.jetbrains.annotations.NotNull;

/**
 * What the installed product knows about its updates, and how an update is put into it.
 */
public interface SystemInformation
{
    /**
     * True when at least one applied update is recorded.
     */
    boolean haveAnyUpdatesBeenApplied();

    /**
     * Whether this manifest's update is already recorded as applied.
     */
    boolean hasUpdateBeenApplied(@NotNull Manifest manifest);

    /**
     * Extracts the update into the product directory and records it as applied.
     */
    void applyUpdate(@NotNull ReadableUpdateFile update) throws UpdateException;
}
