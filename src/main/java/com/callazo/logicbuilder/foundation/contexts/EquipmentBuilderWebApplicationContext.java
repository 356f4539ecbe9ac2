/*
 * Answers the foundation's questions about what an Equipment Builder web installation may do.
 * Every feature and every restriction level except Undefined is accepted, and no file is refused
 * when it is opened. Native compiled and symbol serializers are offered for both reading and
 * writing, and native compiled is the default. Each answer is a constant or a freshly built list,
 * so the context holds no state and its methods can be called in any order.
 */
package com.callazo.logicbuilder.foundation.contexts;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * ApplicationContext used for an application installed on an Equipment Builder web instance
 *
 */
public class EquipmentBuilderWebApplicationContext implements Foundation.ApplicationContext
{
    public String getApplicationName() {
        return "EquipmentBuilder Web";
    }

    public String getMicroblockDefinitionDefaultOverridesName() {
        // No overrides name is supplied, so callers receive null.
        return null;
    }

    public boolean supports(RestrictionLevel restrictionLevel) {
        // This is an identity comparison: only the Undefined constant is rejected, so a null
        // argument also counts as supported.
        return RestrictionLevel.Undefined != restrictionLevel;
    }

    public boolean supports(Feature feature) {
        return true;
    }

    public String getEndUserName() {
        return "EquipmentBuilder";
    }

    public ErrorHolder canOpenThisFile(ControlProgram controlProgram, SerializationContext serializationContext) {
        // A null ErrorHolder means no error, so every control program opens in every serialization
        // context.
        return null;
    }

    public Class getDefaultFileSerializerClass(FormatVersion formatVersion) {
        // The format version is not consulted.
        return NativeCompiledSerializer.class;
    }

    public List<Class<? extends FileSerializer>> getInFileSerializers() {
        // Native compiled comes before symbol. The list is rebuilt on each call, so a caller's
        // changes to it do not carry over to other calls.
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
        // The third-party BACnet microblock button is shown here, unlike in the Snap context.
        return true;
    }

    public EquipmentClassification getDefaultEquipmentClassification() {
        return EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL;
    }
}
