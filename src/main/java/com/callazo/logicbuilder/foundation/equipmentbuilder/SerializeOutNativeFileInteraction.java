/*
 * Answers the native serializer's questions when it writes a control program out: which value
 * sets, top-level logic block and list, and language to use. It also sets the write options: a
 * preview image is included, all meta microblocks are copied, the current program is updated and
 * pound signs are refused in file names. Errors reported during serialization are gathered in a
 * list created on the first report, which the serializer can query by id or for fatal entries. The
 * start and complete notifications are ignored.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/**
 * @exclude
 */
public class SerializeOutNativeFileInteraction implements NativeSerializer.NativeOutFileSerializerInteraction {
    private LanguageInfo languageInfo;
    private ControlProgram controlProgram;
    /**
     * Null until the first reported error; every reader treats null as no errors.
     */
    private ErrorList errors;

    public SerializeOutNativeFileInteraction(ControlProgram controlProgram, LanguageInfo languageInfo) {
        this.controlProgram = controlProgram;
        this.languageInfo = languageInfo;
    }

    @Override
    public void notifySerializationStarted(String informationAboutSerialization) {
        // do nothing
    }

    @Override
    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    @Override
    public List<ValueSetIdentifier> getValueSets() {
        return controlProgram.getValueSetLord().getValueSetIdentifiers();
    }

    @Override
    public boolean shouldIncludePreviewImage() {
        return true;
    }

    @Override
    public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() {
        return false;
    }

    @Override
    public LogicBlock getTopLevelLogicBlockToWriteOut() {
        return controlProgram.getLogicBlock();
    }

    @Override
    public LogicList getTopLevelLogicListToWriteOut() {
        return controlProgram.getLogicBlock().getLogicList();
    }

    @Override
    public ErrorHolder getErrorHolder(String errorId) {
        if (errors == null) {
            return null;
        }
        return errors.get(errorId);
    }

    @Override
    public boolean hasFatalErrors() {
        if (errors == null) {
            return false;
        }
        return errors.hasFatalErrors();
    }

    @Override
    public void notifySerializationComplete(ControlProgram controlProgram) {
        // do nothing
    }

    @Override
    public void reportSerializationError(ErrorHolder errorHolder) {
        if (errors == null) {
            errors = new ErrorList();
        }
        errors.add(errorHolder);
    }

    @Override
    public void warnUserFileNameIsIllegal(String fileName, String reason) {
        // The file name is not kept; only the reason is recorded, as a fatal error, so
        // hasFatalErrors becomes true afterwards.
        reportSerializationError(new ErrorHolder(reason, ErrorLevel.FATAL));
    }

    @Override
    public boolean shouldUpdateCurrentControlProgram() {
        return true;
    }

    @Override
    public boolean allowPoundSignsInFileName() {
        return false;
    }
}
