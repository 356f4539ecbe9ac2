/*
 * Decides whether palette sections, palette items and placed microblocks are hidden for a control
 * program; true means restricted. Both palette queries feed isRestricted, which runs a fixed
 * series of early exits: internal application engineer, LevelD, and then, only when a control
 * program is present, the allowed and disallowed classification lists, the LevelC PSM license
 * rule, a PSM exit and the carrier channel rules. isMicroblockRestricted takes its classification
 * as a parameter and runs its own series. The control program is set at construction and only
 * read.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette.restrictor;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockInstance;
import com.callazo.logicbuilder.foundation.microblock.RestrictedMicroblock;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.palette.MicroblockDefinitionPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.foundation.secure.SecureMicroblockHelper;

import java.util.Collections;
import java.util.List;

public class CommonMicroblockFilterStrategy implements MicroblockFilterStrategy {

    /**
     * Every return is written as RESTRICTED or !RESTRICTED, so true always means the section, item
     * or microblock is restricted.
     */
    private final static boolean RESTRICTED = true;

    /**
     * Passed as both the allowed and the disallowed list for items that are not microblock
     * definitions. An empty allowed list admits every classification and an empty disallowed list
     * excludes none, so those items are judged only by restriction level and the license and
     * channel rules.
     */
    @SuppressWarnings("rawtypes")
    private final static List ALLOWED_FOR_ALL_EQUIPMENT_CLASSIFICATIONS = Collections.EMPTY_LIST;

    /**
     * May be null; isRestricted then skips every classification, license and channel check.
     */
    private final ControlProgram controlProgram;

    CommonMicroblockFilterStrategy(ControlProgram controlProgram) {
        this.controlProgram = controlProgram;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean isPaletteItemRestricted(PaletteItemDescriptor paletteItemDescriptor) {
        if (paletteItemDescriptor != null) {
            if (paletteItemDescriptor instanceof MicroblockDefinitionPaletteItemDescriptor) {
                MicroblockDefinitionPaletteItemDescriptor microblockDefinitionPaletteItemDescriptor =
                        (MicroblockDefinitionPaletteItemDescriptor) paletteItemDescriptor;
                // Microblock definition items carry their own allowed and disallowed
                // classification lists, taken from the definition.
                return isRestricted(paletteItemDescriptor.getRestrictionLevel(),
                        microblockDefinitionPaletteItemDescriptor.getDefinition().getAllowedEquipmentClassifications(),
                        microblockDefinitionPaletteItemDescriptor.getDefinition().getDisallowedEquipmentClassifications());
            } else {
                return isRestricted(paletteItemDescriptor.getRestrictionLevel(),
                        (List<EquipmentClassification>) ALLOWED_FOR_ALL_EQUIPMENT_CLASSIFICATIONS,
                        (List<EquipmentClassification>) ALLOWED_FOR_ALL_EQUIPMENT_CLASSIFICATIONS);
            }
        } else {
            // A null descriptor is reported as unrestricted.
            return !RESTRICTED;
        }
    }

    @Override
    public boolean isPaletteSectionRestricted(PaletteSectionDefinition paletteSectionDefinition) {
        // The definition is dereferenced without a null check, so callers must pass a non-null
        // one.
        return isRestricted(paletteSectionDefinition.getRestrictionLevel(),
                paletteSectionDefinition.getAllowedEquipmentClassifications(),
                paletteSectionDefinition.getDisallowedEquipmentClassifications());
    }

    /**
     * Example: a LevelC item in a PSM program whose license supports the carrier channel passes
     * the license check and leaves unrestricted at the PSM exit, before the channel rules run.
     * Without carrier support, the same item is restricted one step earlier.
     */
    private boolean isRestricted(RestrictionLevel itemRestrictionLevel,
                                 List<EquipmentClassification> allowedEquipmentClassifications,
                                 List<EquipmentClassification> disallowedEquipmentClassifications) {

        if (CJProduct.isInternalApplicationEngineer()) {
            return !RESTRICTED;
        }

        // LevelD items are restricted here, as isMicroblockRestricted restricts LevelD
        // microblocks.
        if (isDeveloperOnly(itemRestrictionLevel)) {
            return RESTRICTED;
        }

        if (controlProgram != null) {
            EquipmentClassification equipmentClassification = controlProgram.getEquipmentClassification();

            // Example: allowed list [X] with program classification Y restricts the item; an empty
            // allowed list lets any classification through.
            if (!allowedForEquipmentClassification(equipmentClassification, allowedEquipmentClassifications)) {
                return RESTRICTED;
            }

            if (disallowedForEquipmentClassification(equipmentClassification, disallowedEquipmentClassifications)) {
                return RESTRICTED;
            }
            if (isCarrierItemWithoutCarrierLicenseSupport(itemRestrictionLevel)) {
                return RESTRICTED;
            }

            // PSM programs skip both channel rules below, so the LevelC license rule above is the
            // only PSM-specific restriction.
            if (isEquipmentClassificationPSM()) {
                return !RESTRICTED;
            }
            if (isAlcItemInCarrierEquipmentClassification(itemRestrictionLevel, equipmentClassification)) {
                return RESTRICTED;
            }
            // LevelC items outside carrier channel classifications stay available only while
            // Feature.OverrideRestrictionLevelC is supported.
            if (isCarrierItemInNonCarrierEquipmentClassification(itemRestrictionLevel, equipmentClassification)) {
                return RESTRICTED;
            }
        }

        return !RESTRICTED;
    }

    /**
     * Reached only with a non-null control program, because isEquipmentClassificationPSM reads the
     * program's classification.
     */
    private boolean isCarrierItemWithoutCarrierLicenseSupport(RestrictionLevel itemRestrictionLevel) {
        return isSnapOnly(itemRestrictionLevel)
                && isEquipmentClassificationPSM()
                && !isCarrierSupportedInLicense();
    }

    private boolean isEquipmentClassificationPSM() {
        return controlProgram.getEquipmentClassification() == EquipmentClassification.EQUIPMENT_CLASSIFICATION_PSM;
    }

    private boolean isCarrierSupportedInLicense() {
        return License.channelIsSupported(VendorId.makeCarrier());
    }

    /**
     * An empty list means no allow restriction; otherwise the classification must appear in it, as
     * compared by List.contains.
     */
    private boolean allowedForEquipmentClassification(EquipmentClassification equipmentClassification,
                                                      List<EquipmentClassification> allowedEquipmentClassifications) {

        if (allowedEquipmentClassifications.isEmpty()) {
            return true;
        }

        return (allowedEquipmentClassifications.contains(equipmentClassification));
    }

    /**
     * An empty list means nothing is disallowed; otherwise any listed classification is
     * disallowed.
     */
    private boolean disallowedForEquipmentClassification(EquipmentClassification equipmentClassification,
                                                         List<EquipmentClassification> disallowedEquipmentClassifications) {

        if (disallowedEquipmentClassifications.isEmpty()) {
            return false;
        }

        return disallowedEquipmentClassifications.contains(equipmentClassification);
    }

    private boolean isAlcItemInCarrierEquipmentClassification(RestrictionLevel itemRestrictionLevel,
                                                              EquipmentClassification equipmentClassification) {
        return (equipmentClassification.isFromCarrierChannel())
                && (isLogicBuilderOnly(itemRestrictionLevel));
    }

    private boolean isCarrierItemInNonCarrierEquipmentClassification(RestrictionLevel itemRestrictionLevel,
                                                                     EquipmentClassification equipmentClassification) {
        return (!equipmentClassification.isFromCarrierChannel())
                && (isSnapOnly(itemRestrictionLevel))
                && (!Feature.OverrideRestrictionLevelC.isSupported());
    }

    private boolean isLogicBuilderOnly(RestrictionLevel itemRestrictionLevel) {
        return (RestrictionLevel.LevelA == itemRestrictionLevel);
    }

    private boolean isSnapOnly(RestrictionLevel itemRestrictionLevel) {
        return (RestrictionLevel.LevelC == itemRestrictionLevel);
    }
    private boolean isDeveloperOnly(RestrictionLevel itemRestrictionLevel) {
        return (RestrictionLevel.LevelD == itemRestrictionLevel);
    }

    /**
     * Uses the classification parameter rather than the stored control program, so it works even
     * when the strategy was built with a null program. The classification must be non-null unless
     * it is PSM, because isFromCarrierChannel is called on it.
     */
    @Override
    public boolean isMicroblockRestricted(Microblock mb, EquipmentClassification equipmentClassification) {
        // The check order here differs from isRestricted: secure and restricted instances come
        // first, PSM exits before the allow and disallow lists, and LevelD is restricted last
        // rather than first.
        if (CJProduct.isInternalApplicationEngineer()) {
            return !RESTRICTED;
        }
        // Secure multiblock instances are hidden from anyone that SecureMicroblockHelper does not
        // report as the control program owner.
        if (mb.isMultiblock() && ((MultiblockInstance) mb).isSecure() &&
                !SecureMicroblockHelper.INSTANCE.isControlProgramOwner()) {
            return RESTRICTED;
        }
        if (mb instanceof RestrictedMicroblock &&
                ((RestrictedMicroblock) mb).isRestricted() &&
                !CJProduct.isInternalApplicationEngineer()) {
            return RESTRICTED;
        }

        // PSM returns before the level, allow and disallow checks, so in PSM only the secure and
        // restricted-instance checks apply.
        if (equipmentClassification == EquipmentClassification.EQUIPMENT_CLASSIFICATION_PSM) {
            return !RESTRICTED;
        }

        RestrictionLevel restrictionLevel = mb.getMicroblockDefinition().getRestrictionLevel();
        if (equipmentClassification.isFromCarrierChannel()
                && RestrictionLevel.LevelA == restrictionLevel) {
            return RESTRICTED;
        }
        if (!equipmentClassification.isFromCarrierChannel()
                && RestrictionLevel.LevelC == restrictionLevel
                && !Feature.OverrideRestrictionLevelC.isSupported()) {
            return RESTRICTED;
        }

        // The allow and disallow lists come from the microblock's definition and follow the same
        // empty-list rules as the palette checks.
        if (!allowedForEquipmentClassification(equipmentClassification, mb.getMicroblockDefinition().getAllowedEquipmentClassifications())) {
            return RESTRICTED;
        }

        if (disallowedForEquipmentClassification(equipmentClassification, mb.getMicroblockDefinition().getDisallowedEquipmentClassifications())) {
            return RESTRICTED;
        }

        if (mb.getMicroblockDefinition().getDisallowedEquipmentClassifications().contains(equipmentClassification)) {
            return RESTRICTED;
        }

        // Once every other check passes, only LevelD is restricted.
        return restrictionLevel == RestrictionLevel.LevelD;
    }
}
