package com.callazo.logicbuilder.foundation.serialize.symbolformat;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.SerializerFormat;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;

import java.io.File;
import java.util.ArrayList;

import org.jdom.Element;

/**
 * The serializer for dealing with logic symbols.
 */
public class SymbolSerializer extends NativeSerializer
{

    //========================= INTERNALS ===========================

    /**
     * Create a new instance of {@code SymbolSerializer}
     * @param serializerInfo Read only information about how to serialize.
     * @param serviceDirector The service director.
     * @param patternLord The pattern lord to handle dealing with patterns.
     * @param librarian The librarian.
     * @param languageFontRelations The language font relations.
     * @param glyphLord The glyph lord.
     * @param controlProgramLord The control program lord.
     * @param applicationContext The application context.
     */
    public SymbolSerializer(NativeSerializerInfo serializerInfo, ServiceDirector serviceDirector,
                            PatternLord patternLord, Librarian librarian,
                            LanguageFontRelations languageFontRelations,
                            GlyphLord glyphLord, ControlProgramLord controlProgramLord,
                            Foundation.ApplicationContext applicationContext)
    {
        // Everything is delegated to NativeSerializer; this subclass only changes the file type,
        // the extension and how the execution order is written.
        super(serializerInfo, serviceDirector, patternLord, librarian, languageFontRelations,
                glyphLord, controlProgramLord, applicationContext);
    }

    //================================ SERIALIZER METHODS ====================================

    @Override
    protected String getFileType()
    {
        // "symbol" is the file type name this serializer reports in place of the inherited one.
        return "symbol";
    }

    /**
     * Symbols do not write an execution order.
     */
    @Override
    protected void writeOutExecutionOrder(Element definitionsElement, ControlProgram symbol,
                                          NativeOutSerializerInteraction interaction)
    {

    }

    /**
     * {@inheritDoc}
     * @return The file with the ".logicsymbol" extension.
     */
    @Override
    public File ensureFileHasCorrectExtensionAndCase(final File file)
    {
        // Saved files are forced to ".logicsymbol" even though ".logic-symbol" is accepted when
        // opening. The true flag is passed straight through to the FileSerializationService
        // helper.
        return FileSerializationService.ensureFileHasCorrectExtensionAndCase(file,
                ".logicsymbol", true);
    }

    /**
     * This filter list rebuilds the same pair of extensions and the same description as
     * SymbolFormatConstants.SERIALIZER_INFO, so a change to one should be made in both.
     */
    @Override
    protected void initOpenFileFilters()
    {
        // A new list replaces any filters set before, so calling this again does not add
        // duplicates.
        openFileFilters = new ArrayList<>();
        String description = "logic-symbol-file-description";
        openFileFilters.add(SerializerFormat.getAppropriateFileFilter(this, description,
                ".logicsymbol", ".logic-symbol"));
    }
}
