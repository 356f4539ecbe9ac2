/*
 * Narrows the inherited application context to a single format: reading, writing and the default
 * serializer for every format version all use the symbol serializer. The other application
 * settings are left to the parent class.
 */
package com.callazo.logicbuilder.foundation.contexts;

import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines the EikonForEducators Application Context
 *
 */

public class EikonForEducatorsApplicationContext extends LogicBuilderApplicationContext
{
    /**
     * This one constant drives all three serializer answers below, so changing it switches
     * reading, writing and the default together.
     */
    public static final Class<SymbolSerializer> SERIALIZER = SymbolSerializer.class;

    @Override
    public List<Class<? extends FileSerializer>> getInFileSerializers() {
        // A new list is built on every call, so a caller that adds to or removes from it does not
        // change what later calls return.
        List<Class<? extends FileSerializer>> allowedSerializers = new ArrayList<Class<? extends FileSerializer>>();
        allowedSerializers.add(SERIALIZER);
        return allowedSerializers;
    }

    @Override
    public List<Class<? extends FileSerializer>> getOutFileSerializers() {
        List<Class<? extends FileSerializer>> allowedSerializers = new ArrayList<Class<? extends FileSerializer>>();
        allowedSerializers.add(SERIALIZER);
        return allowedSerializers;
    }

    public String getApplicationName() {
        return "EIKON for Educators";
    }

    @Override
    public Class getDefaultFileSerializerClass(FormatVersion formatVersion) {
        // The format version is ignored, so every version maps to the symbol serializer.
        return SERIALIZER;
    }
}
