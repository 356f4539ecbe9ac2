/*
 * Contract for one file format that the user controls. It reports whether it can read or write,
 * supplies open and save filters, normalizes file names and extensions, and performs the actual
 * read or write through the interaction it is given.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;

import java.io.File;
import java.util.List;

/**
 * Each FileSerializer has different capabilities and formats (end user controlled file formats)
 */
public interface FileSerializer
{
    public boolean canSerializeOut(ControlProgram controlProgram);
    public boolean canSerializeIn(File file);

    /**
     * Save filters and open filters are separate lists, so a serializer may open formats that it
     * cannot save.
     */
    public List<FileFilterEx> getSaveFileFilters();
    public List<FileFilterEx> getOpenFileFilters();

    public File ensureFileHasCorrectExtensionAndCase(File file);

    public boolean serializeOutUsingCorrectInteraction(FileAndFormat fileAndFormat,ControlProgram oldControlProgram, FileSerializationService.SerializeOutUnknownInteraction unknownInteraction, LanguageLocaleCorrelator languageLocaleCorrelator,String saveDialogTitle);
    /**
     * Returns the loaded program; the boolean tells the serializer whether the path has already
     * been checked as an authorized location for a new file.
     */
    public ControlProgram serializeInUsingCorrectInteraction(File file,boolean pathAlreadyCheckedAsAuthorizedPathForNewFile, FileSerializationService.SerializeInUnknownInteraction unknownInteraction,LanguageLocaleCorrelator languageLocaleCorrelator,SerializationContext serializationContext);

    public String getDescriptionFromFile(File file );

    public String getReasonFileNameIsIllegal(LanguageInfo languageInfo,String fileName);
    public String correctIllegalFileName(String fileName);
}
