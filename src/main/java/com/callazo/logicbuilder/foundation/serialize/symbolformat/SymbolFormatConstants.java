/*
 * Holds one NativeSerializerInfo that configures the native serializer for logic symbol files. It
 * supplies the display name, the locations of info.xml and the source inside the composite
 * document, and the file filters offered for these files. All of its values are fixed strings, so
 * the configuration is the same on every use.
 */
package com.callazo.logicbuilder.foundation.serialize.symbolformat;

import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.SerializerFormat;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Constants for symbol format serialization.
  */
public class SymbolFormatConstants
{

    //============================== INTERNALS ====================================

    /**
     * Information about how to serialize in the symbol format.
     */
    public static final NativeSerializer.NativeSerializerInfo SERIALIZER_INFO =
            new NativeSerializer.NativeSerializerInfo()
            {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public String getName()
                {
                    return "Symbol";
                }

                /**
                 * Get the path to the info.xml file in the composite document.
                 * @return "source/info.xml".
                 */
                @Override
                public String getInfoXMLEntryPath()
                {
                    // Lies inside the directory returned by getSourceDirectory, so the info entry
                    // is stored with the source.
                    return "source/info.xml";
                }

                /**
                 * Get the path within the composite document to write the source.
                 * @return "source/".
                 */
                @Override
                public String getSourceDirectory()
                {
                    return "source/";
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public List<FileFilterEx> getFileFilters(FileSerializer serializer,
                                                         Foundation.ApplicationContext applicationContext)
                {
                    ArrayList<FileFilterEx> fileFilters = new ArrayList<FileFilterEx>();
                    String description = "logic-symbol-file-description";
                    // A single filter covers both the ".logicsymbol" and ".logic-symbol"
                    // extensions under one description string.
                    fileFilters.add(SerializerFormat.getAppropriateFileFilter(serializer,
                            description, ".logicsymbol", ".logic-symbol"));
                    // A new list is built on each call, so callers get their own copy of it.
                    return fileFilters;
                }
            };
}
