/*
 * Describes the Snap application. Only the LevelB, LevelC and None restriction levels are allowed,
 * each Feature decides its own support, and the "express" overrides name is supplied.
 * canOpenThisFile applies the one conditional rule: in the EndUser serialization context, a file
 * created by anyone other than this context's end user opens only if isCarrierPSM holds, or if it
 * is from the channel tested by isFromCarrierChannel and is marked TWO_ZERO or later. Native
 * compiled and symbol serializers are offered for reading and writing, and native compiled is the
 * default.
 */
package com.callazo.logicbuilder.foundation.contexts;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.green.common.foundation.permissions.Version;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines the Snap Application Context
 *
 */

public class SnapApplicationContext implements Foundation.ApplicationContext
{
    public static final String SNAP_APPLICATION_NAME = "Snap";

    public String getApplicationName() {
        return SNAP_APPLICATION_NAME;
    }

    @Override
    public String getMicroblockDefinitionDefaultOverridesName() {
        return "express";
    }

    public boolean supports(RestrictionLevel restrictionLevel) {
        // Any other constant, including Undefined, returns false, and so does null.
        return RestrictionLevel.LevelB == restrictionLevel || RestrictionLevel.LevelC == restrictionLevel || RestrictionLevel.None == restrictionLevel;
    }

    /**
     * @return the application type - open-program
     */
    public String getApplicationType() {
        return "open-program";
    }

    /**
     * Support is delegated to the feature itself, so a null feature throws NullPointerException.
     */
    public boolean supports(Feature feature) { return feature.isSupported(); }

    public String getEndUserName() {
        return "LBE End User";
    }

    public ErrorHolder canOpenThisFile(ControlProgram controlProgram, SerializationContext serializationContext) {
        // Files whose creator equals getEndUserName() ("LBE End User") and every non-EndUser
        // context skip the checks below and return null. equals is called on getCreatedBy(), so a
        // null creator would throw.
        if (serializationContext == SerializationContext.EndUser && !controlProgram.getCreatedBy().equals(getEndUserName())) {
            // PSM programs that list the vendor from VendorId.makeCarrier are accepted before the
            // version test runs, so they open even when marked earlier than TWO_ZERO.
            if (isCarrierPSM(controlProgram)) {
                return null;
            }
            // Either condition refuses the file. A program whose classification is not from that
            // channel fails at once, and a channel program fails if isEarlierVersion reports its
            // marker as before TWO_ZERO. Only a channel program at TWO_ZERO or later reaches the
            // final null.
            if (!controlProgram.getEquipmentClassification().isFromCarrierChannel() || controlProgram.getMarker().getVersion().isEarlierVersion(Version.TWO_ZERO)) {
                // The refusal is returned as FATAL with the VersionNotSupported type, and its
                // message embeds the application name "Snap".
                return new ErrorHolder("Cannot open this file. The version of this file is not supported by " + getApplicationName() + "." , ErrorLevel.FATAL, NativeSerializer.ErrorType.VersionNotSupported);
            }
        }
        return null;
    }

    private boolean isCarrierPSM(ControlProgram controlProgram) {
        // Either of the two PSM classifications qualifies.
        boolean isPsm = controlProgram.getEquipmentClassification() == EquipmentClassification.EQUIPMENT_CLASSIFICATION_PSM || controlProgram.getEquipmentClassification() == EquipmentClassification.EQUIPMENT_CLASSIFICATION_SQ_PSM;
        // Because && short-circuits, the marker's vendor list is read only when the classification
        // is PSM.
        return  isPsm && controlProgram.getMarker().getSupportedVendors().inList(VendorId.makeCarrier());
    }

    public Class getDefaultFileSerializerClass(FormatVersion formatVersion) {
        // The format version is not consulted.
        return NativeCompiledSerializer.class;
    }

    public List<Class<? extends FileSerializer>> getInFileSerializers() {
        // The list is rebuilt per call, with native compiled before symbol.
        List<Class<? extends FileSerializer>> allowedSerializers = new ArrayList<Class<? extends FileSerializer>>();
        allowedSerializers.add(NativeCompiledSerializer.class);
        allowedSerializers.add(SymbolSerializer.class);
        return allowedSerializers;
    }

    public List<Class<? extends FileSerializer>> getOutFileSerializers() {
        List<Class<? extends FileSerializer>> allowedSerializers = new ArrayList<Class<? extends FileSerializer>>();
        allowedSerializers.add(NativeCompiledSerializer.class);
        allowedSerializers.add(SymbolSerializer.class);
        return allowedSerializers;
    }

    public boolean showThirdPartyBACnetMicroblockButton() {
        // Snap hides the third-party BACnet microblock button, unlike the other contexts in this
        // package.
        return false;
    }

    public EquipmentClassification getDefaultEquipmentClassification() {
        // The open universal controller classification is returned here, where the other contexts
        // return NORMAL.
        return EquipmentClassification.EQUIPMENT_CLASSIFICATION_UNIVERSAL_CONTROLLER_OPEN;
    }
}
