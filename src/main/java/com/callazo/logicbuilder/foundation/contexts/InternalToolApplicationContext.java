/*
 * Lets one class serve several internal tools, because the application and end-user names come
 * from the constructor rather than from constants. Every restriction level and feature is
 * accepted, and no file is refused when it is opened. Writing may use the native compiled or the
 * symbol serializer, and native compiled is the default for any format version. The
 * input-serializer query returns null rather than a list.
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
 * The ApplicationContext used for internal tools; the application and end user names are supplied by the caller.
 */
public class InternalToolApplicationContext implements Foundation.ApplicationContext
{
    /**
     * The application name is public and mutable, so it can be reassigned after construction, and
     * getApplicationName reports whatever value it holds at the time of the call.
     */
    public String applicationName;
    private String endUserName;

    /**
     * Both names are stored as given, with no check for null or empty values.
     */
    public InternalToolApplicationContext(String applicationName, String endUserName) {
        this.applicationName = applicationName;
        this.endUserName = endUserName;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public String getMicroblockDefinitionDefaultOverridesName() {
        return null;
    }

    @Override
    public boolean supports(RestrictionLevel restrictionLevel) {
        // Unlike the Equipment Builder web context, this accepts Undefined and even null.
        return true;
    }

    public boolean supports(Feature feature) {
        return true;
    }

    public String getEndUserName() {
        return endUserName;
    }

    public ErrorHolder canOpenThisFile(ControlProgram controlProgram, SerializationContext serializationContext) {
        // Returning null means no error, so no file is refused.
        return null;
    }

    public Class getDefaultFileSerializerClass(FormatVersion formatVersion) {
        // The format version is ignored.
        return NativeCompiledSerializer.class;
    }

    public List<Class<? extends FileSerializer>> getInFileSerializers() {
        // This returns null, not a list, so code reading this value has to handle null separately
        // from an empty list.
        return null;
    }

    public List<Class<? extends FileSerializer>> getOutFileSerializers() {
        // A fresh list is built on each call, holding native compiled first and then symbol.
        List<Class<? extends FileSerializer>> allowedSerializers = new ArrayList<Class<? extends FileSerializer>>();
        allowedSerializers.add(NativeCompiledSerializer.class);
        allowedSerializers.add(SymbolSerializer.class);
        return allowedSerializers;
    }

    public boolean showThirdPartyBACnetMicroblockButton() {
        return true;
    }

    public EquipmentClassification getDefaultEquipmentClassification() {
        return EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL;
    }
}
