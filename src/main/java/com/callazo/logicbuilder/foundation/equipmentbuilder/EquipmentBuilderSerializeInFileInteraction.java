/*
 * Serializer callback object for reading a control program from a file in the Xeikon or native
 * format without prompting. It stores reported errors in the ErrorList given at construction and
 * also prints each one to standard output. Lookups and the fatal-error check are answered from
 * that list, and the notification callbacks do nothing.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;

public class EquipmentBuilderSerializeInFileInteraction implements XeikonSerializer.XeikonInSerializerInteraction,
        NativeSerializer.NativeInSerializerInteraction {
    private ErrorList errorList;
    private LanguageInfo languageInfo;

    public EquipmentBuilderSerializeInFileInteraction(LanguageInfo languageInfo, ErrorList errorList) {
        this.errorList = errorList;
        this.languageInfo = languageInfo;
    }

    /**
     * Returns the very list given at construction, so errors added here are seen by whoever else
     * holds it.
     */
    public ErrorList getErrorList() {
        return errorList;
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

    public boolean hasFatalErrors() {
        return errorList.hasFatalErrors();
    }

    public void reportSerializationError(ErrorHolder errorHolder) {
        // Each error is printed before it is stored, giving a console trace as errors arrive.
        System.out.println(errorHolder.toString());
        errorList.add(errorHolder);
    }

    public void showEiwImportWarning() {

    }
}
