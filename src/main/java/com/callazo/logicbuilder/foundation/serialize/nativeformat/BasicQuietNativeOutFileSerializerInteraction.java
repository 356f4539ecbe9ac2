/*
 * Standalone native output interaction that serializes a given control program without telling
 * anyone: start, completion and illegal-file-name notifications are all ignored. What gets written
 * is read from the control program at call time. Errors collect in a list created on the first
 * report. The option queries give fixed answers: include the preview image, update the current
 * control program, copy all meta microblocks, and reject pound signs in file names.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BasicQuietNativeOutFileSerializerInteraction implements NativeSerializer.NativeOutFileSerializerInteraction {
    /**
     * Stays null until reportSerializationError runs; getErrors, getErrorHolder and the
     * has-methods all treat null as meaning no errors.
     */
    private ErrorList errors;
    private @NotNull final LanguageInfo languageInfo;
    private @NotNull final ControlProgram controlProgram;

    public BasicQuietNativeOutFileSerializerInteraction(@NotNull LanguageInfo languageInfo, @NotNull ControlProgram controlProgram) {
        this.languageInfo = languageInfo;
        this.controlProgram = controlProgram;
    }

    public  ErrorHolder getErrorHolder(String errorId) {
        if (errors == null) {
            return null;
        }
        return errors.get(errorId);
    }

    public void reportSerializationError(ErrorHolder errorHolder) {
        if (errors == null) {
            errors = new ErrorList();
        }
        errors.add(errorHolder);
    }

    public void notifySerializationStarted(String informationAboutSerialization) {
        // by default, do nothing
    }

    public void notifySerializationComplete(ControlProgram controlProgram) {
        // by default, do nothing
    }

    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    public boolean hasFatalErrors() {
        return (errors != null && errors.hasFatalErrors());
    }

    public boolean hasErrors(){
        return errors != null && !errors.isEmpty();
    }

    /**
     * Return null if there are no errors. Guaranteed to return non null if there are errors.
     * @return List of errors or null
     */
    public ErrorList getErrors(){
        return errors;
    }


    public LogicBlock getTopLevelLogicBlockToWriteOut() {
        return controlProgram.getLogicBlock();
    }

    public LogicList getTopLevelLogicListToWriteOut() {
        // Goes through getTopLevelLogicBlockToWriteOut, so a subclass that overrides that method
        // also changes which logic list is written.
        return getTopLevelLogicBlockToWriteOut().getLogicList();
    }

    public List<ValueSetIdentifier> getValueSets() {
        return controlProgram.getValueSetLord().getValueSetIdentifiers();
    }

    public boolean shouldIncludePreviewImage() {
        return true;
    }

    /**
     * Ignored, so an illegal name produces no warning from this interaction.
     */
    public void warnUserFileNameIsIllegal(String invalidFileName, String illegalReason) {
        // by default, do nothing
    }

    public boolean shouldUpdateCurrentControlProgram() {
        return true;
    }

    public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() {
        return false;
    }

    public boolean allowPoundSignsInFileName() {
        return false;
    }
}
