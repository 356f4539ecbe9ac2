/*
 * Serializer callback object for reading a control program in either the Xeikon or the native
 * format without prompting anyone. It supplies the language, collects reported errors in the
 * ErrorList given at construction, and answers error lookups and the fatal-error check from that
 * same list. The start, completion and import-warning notifications do nothing.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;

public class EquipmentBuilderSerializeInBufferInteraction implements XeikonSerializer.XeikonInSerializerInteraction,
        NativeSerializer.NativeInSerializerInteraction {
    private ErrorList errorList;
    private LanguageInfo languageInfo;

    public EquipmentBuilderSerializeInBufferInteraction(LanguageInfo languageInfo, ErrorList errorList) {
        this.errorList = errorList;
        this.languageInfo = languageInfo;
    }

    public void showEiwImportWarning() {
    }

    public void notifySerializationStarted(String informationAboutSerialization) {
    }

    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    public void notifySerializationComplete(ControlProgram controlProgram) {
    }

    public ErrorHolder getErrorHolder(String errorId) {
        return errorList.get(errorId);
    }

    /**
     * Fatal status is whatever the shared list reports, so it also reflects errors added to that
     * list from elsewhere.
     */
    public boolean hasFatalErrors() {
        return errorList.hasFatalErrors();
    }

    /**
     * Errors are only collected, not shown; the list passed to the constructor is the only place
     * they end up.
     */
    public void reportSerializationError(ErrorHolder errorHolder) {
        errorList.add(errorHolder);
    }
}
