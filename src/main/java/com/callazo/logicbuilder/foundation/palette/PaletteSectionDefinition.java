/*
 * Describes one palette section: resource keys for its name, image and mnemonic, its ordered
 * items, a sort order, the library it belongs to, a restriction level, a visibility condition, and
 * lists of equipment classifications it accepts or rejects. There are no setters, so every value
 * comes from a constructor. PaletteWriter groups these objects by library name, sorts them by
 * order, and writes each one as XML. The Conditional's ID and the restriction level become
 * optional attributes in that XML.
 */
package com.callazo.logicbuilder.foundation.palette;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaletteSectionDefinition
{
    private String displayNameResourceKey;
    private String imageResourceKey;
    private String mnemonicResourceKey;
    private List <PaletteItemDescriptor> items;
    private int order;
    private Conditional conditional;
    private String libraryName;
    private RestrictionLevel restrictionLevel;

    /**
     * Both classification lists are stored as passed in, so they share the caller's list rather
     * than holding a copy.
     */
    protected List<EquipmentClassification> allowedEquipmentClassifications;
    protected List<EquipmentClassification> disallowedEquipmentClassifications;

    /**
     * Visibility condition for a section. The ID is what PaletteWriter writes as the conditional
     * attribute, and the display text is what toString returns.
     */
    public enum Conditional
    {
        /**
         * Always has a null ID, so it overrides isID to match only null; the inherited
         * this.id.equals(id) would throw on a null ID.
         */
        Always ("Always visible", null){
            public boolean isID(String id){
                return (id == null);
            }
        },
        Developer ("Only visible when in developer mode", "developer-only"),
        InsideMultiblock ("Only visible when inside custom microblocks", "inside-multiblock"),
        OutsideMultiblock ("Only visible when outside custom microblocks", "outside-multiblock");

        private String displayText;
        private String id;
        Conditional (String displayText, String id)
        {
            this.displayText = displayText;
            this.id = id;
        }

        public String toString ()
        {
            return displayText;
        }

        public String getID ()
        {
            return id;
        }

        /**
         * A null argument gives false for every constant except Always, whose override returns
         * true for it.
         */
        public boolean isID (String id)
        {
            return this.id.equals(id);
        }
    }

    /**
     * Delegates with two empty unmodifiable classification lists. The section then rejects nothing
     * and, because the allowed list is empty, isEquipmentClassificationSupported accepts every
     * classification.
     */
    public PaletteSectionDefinition(String displayNameResourceKey, String imageResourceKey, String mnemonicResourceKey,
                                    List<PaletteItemDescriptor> items, int order,
                                    Conditional conditional, String libraryName, RestrictionLevel restrictionLevel){
        this(displayNameResourceKey, imageResourceKey, mnemonicResourceKey,
                                    items, order, conditional, libraryName, restrictionLevel,
                                    Collections.unmodifiableList(new ArrayList<EquipmentClassification>()),
                                    Collections.unmodifiableList(new ArrayList<EquipmentClassification>()) );
    }

    /**
     * Stores every argument as given, with no null checks or copies. Items must be non-null for
     * equals and toString, and both classification lists must be non-null for
     * isEquipmentClassificationSupported.
     */
    public PaletteSectionDefinition(String displayNameResourceKey, String imageResourceKey, String mnemonicResourceKey,
                                    List<PaletteItemDescriptor> items, int order, Conditional conditional,
                                    String libraryName, RestrictionLevel restrictionLevel,
                                    List<EquipmentClassification> allowedEquipmentClassifications,
                                    List<EquipmentClassification> disallowedEquipmentClassifications)
    {
        this.libraryName = libraryName;
        this.order = order;
        this.displayNameResourceKey = displayNameResourceKey;
        this.imageResourceKey = imageResourceKey;
        this.mnemonicResourceKey = mnemonicResourceKey;
        this.items = items;
        this.conditional = conditional;
        this.restrictionLevel = restrictionLevel;
        this.allowedEquipmentClassifications = allowedEquipmentClassifications;
        this.disallowedEquipmentClassifications = disallowedEquipmentClassifications;
    }

    public String getDisplayNameResourceKey() {
        return displayNameResourceKey;
    }

    public String getImageResourceKey() {
        return imageResourceKey;
    }

    public List<PaletteItemDescriptor> getItems() {
        return items;
    }

    public String getMnemonicResourceKey() {
        return mnemonicResourceKey;
    }

    public int getOrder() {
        return order;
    }

    public Conditional getConditional() {
        return conditional;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public RestrictionLevel getRestrictionLevel(){
        return restrictionLevel;
    }

    /**
     * Is this palette section shown only when inside a multiblock, and we are
     * not currently working inside a multiblock editor.
     */
    public boolean isRestrictedMultiblock (boolean insideMultiblock)
    {
        // The conditional must be non-null because equals is called on it. For example, a
        // Developer section gives false whether or not insideMultiblock is set.
        boolean restrictedToMultiblock = getConditional().equals(Conditional.InsideMultiblock);
        return (restrictedToMultiblock && !insideMultiblock);
    }

    /**
     * Sections are equal when their keys, library name, order, conditional, restriction level and
     * items (in the same order) match; the equipment classification lists take no part.
     */
    public boolean equals(Object object)
    {
        if (!(object instanceof PaletteSectionDefinition))
        {
            return false;
        }
        PaletteSectionDefinition otherDefinition = (PaletteSectionDefinition)object;
        // Conditional and restriction level are compared by reference, and the strings go through
        // compare so that two null keys count as equal.
        boolean areEqual = (compare(otherDefinition.displayNameResourceKey, displayNameResourceKey) &&
                            compare(otherDefinition.imageResourceKey, imageResourceKey) &&
                            compare(otherDefinition.mnemonicResourceKey, mnemonicResourceKey) &&
                            compare(otherDefinition.libraryName, libraryName) &&
                            otherDefinition.order == order &&
                            otherDefinition.conditional == conditional &&
                            otherDefinition.restrictionLevel == restrictionLevel);
        if (!areEqual)
        {
            return false;
        }
        // Checking the size first keeps the index loop below from running past the shorter list.
        if (items.size() != otherDefinition.items.size())
        {
            return false;
        }
        areEqual = true;
        // Stops at the first differing pair and relies on each item's own equals, such as
        // SpacerPaletteItemDescriptor.equals.
        for (int index = 0; areEqual && index < items.size(); index++)
        {
            PaletteItemDescriptor ourItem = items.get(index);
            PaletteItemDescriptor otherItem = otherDefinition.items.get(index);
            if (!ourItem.equals(otherItem))
            {
                areEqual = false;
            }
        }
        return areEqual;
    }

    /**
     * Two nulls match, a single null never matches, and otherwise String.equals decides.
     */
    private boolean compare(String string1, String string2)
    {
        if (string1 == null || string2 == null)
        {
            return string1 == string2;
        }
        else
        {
            return string1.equals(string2);
        }
    }

    public String toString ()
    {
        return displayNameResourceKey + " Items: " + items.size() + " Order: " + order + " Library: " + libraryName;
    }

    public List<EquipmentClassification> getAllowedEquipmentClassifications() {
        return allowedEquipmentClassifications;
    }

    public List<EquipmentClassification> getDisallowedEquipmentClassifications() {
        return disallowedEquipmentClassifications;
    }

    /**
     * Disallowed wins over allowed, and an empty allowed list means no whitelist. With allowed []
     * and disallowed [X], Y is accepted and X rejected; with allowed [Y] and disallowed [], X is
     * rejected.
     */
    public boolean isEquipmentClassificationSupported(EquipmentClassification equipmentClassification)
    {
        if (disallowedEquipmentClassifications.contains(equipmentClassification)) return false;
        if (!allowedEquipmentClassifications.isEmpty() && !allowedEquipmentClassifications.contains(equipmentClassification))
            return false;
        return true;
    }
}
