package com.callazo.salamander.foundation.connection;

import com.callazo.salamander.foundation.types.Protocol;

import java.util.Date;

/**
 * An interface for  handling the return of connection information parsed out from a sal file.
 *
 * The purpose of this class is to avoid having an complicated XML entry that can be a duplicate of the database entry
 *
 */
public interface ConnectionInfo {


    public Date getVersion();

    public Date getTimeStamp();

    public String getSalID();

    /**
     * Grabs technical title
     * @return The name of the sal
     */
    public String getSalName();

    public String getUserAppended();

    public String getUniqueSalIdentifier();

    /**
     * Checks if a feature is supported by the sal. Storewide, global features are specified in the root of the
     * Salamander.options file while specific sal supported features are given in the options file underneath
     * the associated sal.
     * @param featureName
     */
    @SuppressWarnings("UnusedDeclaration")
    public boolean isSupported(String featureName);

    /**
     * Grabs the vendor specified in the sal for beacon loading
     */
    public String getVendor();

    /**
     * Grabs the view type specified in the sal to tell what kind of view to create
     */
    public String getPreferredViewType();

    /**
     * Checks if we should use a specialized form of the backviwer to view the object
     */
    public boolean supportsBacviewHtml();

    /**
     * Grabs the list of vendors that should be supported in relationship view loading
     */
    public String getSupportedVendors();

    /**
     * Grabs the permissions id that the equipment should map to in the database
     *
     * If unspecified, can return the empty string or null and it will map to nothing.
     */
    public String getPermissionsId();

    /**
     * Grabs if the equipment populating this information line should be saved as a pre-5.0 version
     */
    public boolean shouldSaveAsPreFiveZeroVersion();

    /**
     * Checks if we should show the version number in the menu
     */
    public boolean shouldShowEquipmentVersionInMenu();

    /**
     * Checks if the salamander restriction options should be shown in the menu
     */
    public boolean shouldShowRestrictionLevels();


    /**
     * Checks if we should include the equipment version in file names by default with saves
     */
    public boolean shouldIncludeVersionInFileNames();

    /**
     * Checks if the view type for an equipment previews refresh when initially loaded.  Currently this
     * is primarily used for the XEquipment which beacon can only render and not cache.
     */
    public boolean shouldRemoveEquipmentPreview();

    /**
     * Checks if the sizing for this equipment should be kept the same when it is loaded.  This is mainly
     * used by the builder to make sure the intent is lost during a load/save
     */
    public boolean lockView();


    /**
     * Checks if the coordinate plane for this equipment should be kept the same when it is loaded.  This is mainly
     * used by the builder to make sure the intent is lost during a load/save
     */
    public Boolean lockEquipment();


    /**
     * Checks whether we should north center the equipment since it is created on the fly or depends on the page size
     */
    public boolean sizeGraphicBasedOnBackground();

    /**
     * Checks if custom points should be made.  This is highly restrictive
     */
    public boolean doesNotAllowCustomPoints();

    /**
     * Grabs the only protocol supported by this equipment.  If it uses more than one, it should
     * return protocol.NONE
     */
    public Protocol getSupportedProtocol();

    /**
     * Enable trend historian.  This is mainly used for generated equipment to match what the slot is doing
     */
    public boolean shouldEnableTrendHistorian();

    /**
     * Codifies the concept that this equipment is designed to be added to an empty slot or to
     * have points added to the system at that time.  The effect is that libraries that are
     * post "mixed systems" will be preselected
     */
    public boolean isPostMixedSystems();

   /**
     * Checks whether the equipment supports unit conversion when points are loaded
     */
    public boolean supportsUnitConversion();

    public boolean supportsEquipmentClassificationSelection();
}
