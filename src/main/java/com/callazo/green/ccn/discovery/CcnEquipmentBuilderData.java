package com.callazo.green.ccn.discovery;

import java.io.File;

/**
 * This interface is used when building a new CCN equipment.
 * Use the {@link CcnDiscoveryManager} to help build new equipment.
 */
public interface CcnEquipmentBuilderData {
    public String getModelName();

    public String getDescription();

    public String getEquipmentDefinition();

    /**
     * Returns a File, not a loaded view; use isLoaded to check that the data is loaded.
     */
    public File getView();

    /**
     * Shows whether the builder data has been loaded.
     */
    public boolean isLoaded();

}
