/*
 * Supplies a native-format output serializer with what it writes out (the control program's
 * top-level logic block, its logic list, its value sets and the application language) and with
 * fixed answers to its option queries. Errors reported during serialization collect in a list that
 * is created on the first report, so every error query checks for null first. Until then
 * getErrorHolder and getErrors return null and both has-methods return false. Subclasses supply
 * the remaining interface methods.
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

public abstract class AbstractFileOutSerializerInteraction implements  NativeSerializer.NativeOutFileSerializerInteraction {

    private ControlProgram controlProgram;
    private LanguageInfo applicationLanguageInfo;

    private ErrorList errors;

    public AbstractFileOutSerializerInteraction(ControlProgram controlProgram, LanguageInfo applicationLanguageInfo) {
        this.controlProgram = controlProgram;
        this.applicationLanguageInfo = applicationLanguageInfo;
    }

    public LogicBlock getTopLevelLogicBlockToWriteOut(){
        // Both write-out getters read the control program at call time, so changes made to it
        // after construction are what gets serialized.
        return controlProgram.getLogicBlock();
    }

    public LogicList getTopLevelLogicListToWriteOut() {
        return controlProgram.getLogicBlock().getLogicList();
    }

    public LanguageInfo getLanguageInfo() {
        return applicationLanguageInfo;
    }

    public List<ValueSetIdentifier> getValueSets() {
        return controlProgram.getValueSetLord().getValueSetIdentifiers();
    }

    public boolean shouldIncludePreviewImage() {
        return true;
    }

    public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() {
        return false;
    }

    public  ErrorHolder getErrorHolder(String errorId){
        if (errors == null) {
            return null;
        }
        return errors.get(errorId);
    }

    public void reportSerializationError(ErrorHolder errorHolder){
        // Creating the list only here keeps getErrors null until an error is actually reported,
        // which its documented contract depends on.
        if (errors == null) {
            errors = new ErrorList();
        }
        errors.add(errorHolder);
    }

    /**
     * Return null if there are no errors. Guaranteed to return non null if there are errors.
     * @return List of errors or null
     */
    public ErrorList getErrors(){
        return errors;
    }

    public boolean hasFatalErrors(){
        // Short-circuits on null, so a serialization with no reported errors counts as having no
        // fatal ones.
        return errors != null && errors.hasFatalErrors();
    }

    public boolean hasErrors(){
        return errors != null && !errors.isEmpty();
    }


    public boolean shouldUpdateCurrentControlProgram() {
        return true;
    }

    public void notifySerializationStarted(String informationAboutSerialization) {
        // don't do anything
    }

    public boolean allowPoundSignsInFileName() {
        return false;
    }

}
