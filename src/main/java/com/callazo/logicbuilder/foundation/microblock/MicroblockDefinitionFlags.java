/*
 * Holds a fixed set of boolean switches and one MicroblockCategory for a microblock definition.
 * The values are set only at construction. The no-argument constructor keeps the field defaults,
 * the other constructor takes every value, and the class has getters but no setters. The full
 * constructor's parameters come in a different order from the fields, so callers must match
 * arguments to parameter names, not to the field list.
 */
package com.callazo.logicbuilder.foundation.microblock;

/**
 * Represents a bag of boolean values that mostly make up a microblock definition, but don't fit into other more discrete data structures.
 * 
 */
public class MicroblockDefinitionFlags
{
    /**
     * These defaults apply only through the no-argument constructor: both page flags start true,
     * the category starts Unknown, and every other flag starts false.
     */
    private boolean confirmedHasNoCompiledProperties = false;
    private boolean confirmedHasNoUserVisibleProperties = false;
    private boolean confirmedHasNoEditOrderProperties = false;
    private boolean confirmedHasNoPathTranslationProperties = false;
    private boolean confirmedHasNoMetricProperties = false;
    private boolean showsUpOnLogicPage = true;
    private boolean writeOutPreviewImage = false;
    private boolean showsUpOnPropertyPage = true;
    private boolean showsUpInGeographicTree = false;
    private boolean isAllowedInMultiblocks = false;
    private boolean isBACnet = false;
    private MicroblockCategory microblockCategory = MicroblockCategory.Unknown;
    private boolean isInProgress = false;
    private boolean hasOwnDisplayName = false;
    private boolean hasOwnCoreProperties = false;

    /**
     * Leaves every field at its declared default, so for example showsUpOnLogicPage is true and
     * isBACnet is false.
     */
    public MicroblockDefinitionFlags()
    {
    }

    /**
     * Constructs a MicroblockDefinitionFlags object from the given flags and category.
     */
    public MicroblockDefinitionFlags(boolean confirmedHasNoUserVisibleProperties
                                     , boolean confirmedHasNoCompiledProperties
                                     , boolean confirmedHasNoEditOrderProperties
                                     , boolean confirmedHasNoPathTranslationProperties
                                     , boolean showsUpOnLogicPage
                                     , boolean showsUpOnPropertyPage
                                     , boolean confirmedHasNoMetricProperties
                                     , boolean showsUpInGeographicTree
                                     , boolean isAllowedInMultiblocks
                                     , boolean hasOwnDisplayName
                                     , boolean hasOwnCoreProperties
                                     , boolean isBACnet
                                     , boolean isInProgress
                                     , MicroblockCategory microblockCategory
                                     , boolean writeOutPreviewImage)
    {
        // Each parameter is copied to the field of the same name. Argument order matters to
        // callers: the first argument is confirmedHasNoUserVisibleProperties, the second is
        // confirmedHasNoCompiledProperties, the seventh is confirmedHasNoMetricProperties, the
        // fourteenth is microblockCategory and the fifteenth is writeOutPreviewImage.
        this.hasOwnDisplayName = hasOwnDisplayName;
        this.hasOwnCoreProperties = hasOwnCoreProperties;
        this.showsUpInGeographicTree = showsUpInGeographicTree;
        this.confirmedHasNoMetricProperties = confirmedHasNoMetricProperties;
        this.showsUpOnLogicPage = showsUpOnLogicPage;
        this.confirmedHasNoUserVisibleProperties = confirmedHasNoUserVisibleProperties;
        this.confirmedHasNoCompiledProperties = confirmedHasNoCompiledProperties;
        this.confirmedHasNoEditOrderProperties = confirmedHasNoEditOrderProperties;
        this.confirmedHasNoPathTranslationProperties = confirmedHasNoPathTranslationProperties;
        this.isInProgress = isInProgress;
        this.microblockCategory = microblockCategory;
        this.showsUpOnPropertyPage = showsUpOnPropertyPage;
        this.isAllowedInMultiblocks = isAllowedInMultiblocks;
        this.isBACnet = isBACnet;
        this.writeOutPreviewImage = writeOutPreviewImage;
    }


    /**
     * The five confirmedHasNo getters report only what was passed to the full constructor; after
     * the no-argument constructor they all return false.
     */
    public boolean confirmedHasNoCompiledProperties()
    {
        return this.confirmedHasNoCompiledProperties;
    }

    public boolean confirmedHasNoEditOrderProperties()
    {
        return this.confirmedHasNoEditOrderProperties;
    }

    public boolean confirmedHasNoPathTranslationProperties()
    {
        return this.confirmedHasNoPathTranslationProperties;
    }

    public boolean confirmedHasNoUserVisibleProperties()
    {
        return this.confirmedHasNoUserVisibleProperties;
    }

    public boolean confirmedHasNoMetricProperties()
    {
        return this.confirmedHasNoMetricProperties;
    }

    /**
     * Returns MicroblockCategory.Unknown unless the full constructor supplied another value.
     */
    public MicroblockCategory getMicroblockCategory()
    {
        return this.microblockCategory;
    }

    /**
     * Returns true by default, as showsUpOnPropertyPage does; only the full constructor can set
     * either one to false, because neither field has a setter.
     */
    public boolean showsUpOnLogicPage()
    {
        return this.showsUpOnLogicPage;
    }

    public boolean showsUpOnPropertyPage()
    {
        return this.showsUpOnPropertyPage;
    }

    public boolean showsUpInGeographicTree()
    {
        return this.showsUpInGeographicTree;
    }

    public boolean isAllowedInMultiblocks()
    {
        return this.isAllowedInMultiblocks;
    }

    public boolean hasOwnDisplayName()
    {
        return this.hasOwnDisplayName;
    }

    public boolean hasOwnCoreProperties()
    {
        return this.hasOwnCoreProperties;
    }

    public boolean isBACnet()
    {
        return isBACnet;
    }

    /**
     * Returns if the microblock is "In Progress"
     * @return boolean
     */
    public boolean isInProgress()
    {
        return this.isInProgress;
    }

    /**
     * Returns true if we want to write an image replacement of the real microblock when saving it
     */
    public boolean writeOutPreviewImage()
    {
        // False by default; like the other flags, it becomes true only when passed to the full
        // constructor.
        return this.writeOutPreviewImage;
    }
}
