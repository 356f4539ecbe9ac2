/*
 * Answers the file-serialization service's questions for reading a file whose format is not known
 * in advance, without prompting. The file given at construction is returned as the chosen file,
 * with a null format. Pre-serialization errors and errors from whichever serializer then runs all
 * end up in the one ErrorList owned here, because each serializer interaction it hands out shares
 * that list. getErrorList then shows all of them together.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;

import java.io.File;
import java.util.List;

public class EquipmentBuilderSerializeInUnknownInteraction implements FileSerializationService.SerializeInUnknownInteraction {
    private ErrorList errorList = new ErrorList();
    private File file;
    private LanguageInfo languageInfo;

    public EquipmentBuilderSerializeInUnknownInteraction(File file, LanguageInfo languageInfo) {
        this.file = file;
        this.languageInfo = languageInfo;
    }

    /**
     * The suggested directory and allowed filters are ignored; the answer is always the
     * constructor's file.
     */
    public FileAndFormat promptForInFile(File suggestedInDirectory, List<FileFilterEx> allowedFileFilters) {
        return new FileAndFormat(file, null);
    }

    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    public void reportPreSerializationError(ErrorHolder errorHolder) {
        errorList.add(errorHolder);
    }

    /**
     * A new interaction is created on every call, but each one shares this object's error list and
     * language.
     */
    public NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction() {
        return new EquipmentBuilderSerializeInFileInteraction(languageInfo, errorList);
    }

    public XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction() {
        return new EquipmentBuilderSerializeInFileInteraction(languageInfo, errorList);
    }

    public ErrorList getErrorList() {
        return errorList;
    }
}
