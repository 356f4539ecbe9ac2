/*
 * Puts a selection of logic on the system clipboard as native-format bytes. copy builds a new
 * LogicListInstance from the items and adds the groups found for them in the parent block. It then
 * removes microblocks the restriction strategy disallows. If anything remains, NativeSerializer
 * writes it into a byte buffer, guided by CopySerializationInteraction, and the buffer is stored
 * under PasteService.dataFlavor.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ClipboardAssistant;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.group.Group;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.services.utils.MicroblockRestrictionStrategy;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

public class CopyService {
    private BufferSerializationService bufferSerializationService;
    private MicroblockRestrictionStrategy restrictionStrategy;

    public CopyService(BufferSerializationService bufferSerializationService, MicroblockRestrictionStrategy restrictionStrategy) {
        this.bufferSerializationService = bufferSerializationService;
        this.restrictionStrategy = restrictionStrategy;
    }

    /**
     * @param controlProgram          The control program that has the items being copied
     * @param itemsToCopyParent
     * @param itemsToCopy             The items to save to the clipboard
     * @param languageInfo
     * @param serializeErrorInteraction
     * @param languageLocaleCorrelator
     * @return true if successful
     */
    public boolean copy(ControlProgram controlProgram, LogicBlock itemsToCopyParent, LogicList itemsToCopy, LanguageInfo languageInfo, SerializeErrorInteraction serializeErrorInteraction, LanguageLocaleCorrelator languageLocaleCorrelator) {
        // Group expansion and restriction filtering below work on this new instance, not directly
        // on itemsToCopy.
        LogicListInstance copyOfItemsToCopy = new LogicListInstance(itemsToCopy);
        // Groups are looked up against the parent block's full logic list. The groups returned are
        // then added to the new instance's groupings.
        List<Group> groups = copyOfItemsToCopy.getGroupings().selectEntireGroup(itemsToCopyParent.getLogicList(), copyOfItemsToCopy);
        copyOfItemsToCopy.getGroupings().addGroups(groups);

        // Filtering runs after the groupings are added, so it acts on the list in that expanded
        // state.
        restrictionStrategy.removeRestrictedMicroblocks(copyOfItemsToCopy, controlProgram);
        // If nothing was given, or every item was restricted, copy returns false and the clipboard
        // is left unchanged.
        if (copyOfItemsToCopy.isEmpty()) {
            return false;
        }

        NativeSerializer nativeSerializer = bufferSerializationService.getSerializerForClass(NativeSerializer.class);
        byte[] buffer = nativeSerializer.serializeOut("[copy]", controlProgram, new CopySerializationInteraction(controlProgram, itemsToCopyParent, copyOfItemsToCopy, languageInfo, serializeErrorInteraction), languageLocaleCorrelator);
        // A null buffer from the serializer means failure. It also returns false without touching
        // the clipboard.
        if (buffer == null) {
            return false;
        }

        // The clipboard is only replaced once serialization has produced bytes.
        ClipboardAssistant.setClipboard(buffer, PasteService.dataFlavor);

        return true;
    }

    /**
     * Supplies the serializer with the parent block and the filtered list as what to write.
     * Errors, error-holder lookups and the completion notice are forwarded to the caller's
     * SerializeErrorInteraction.
     */
    private class CopySerializationInteraction implements NativeSerializer.NativeOutSerializerInteraction {
        private ControlProgram controlProgram;
        private LogicBlock itemsToCopyParent;
        private LogicList itemsToCopy;
        private LanguageInfo languageInfo;
        private SerializeErrorInteraction serializeErrorInteraction;

        public CopySerializationInteraction(ControlProgram controlProgram, LogicBlock itemsToCopyParent, LogicList itemsToCopy, LanguageInfo languageInfo, SerializeErrorInteraction serializeErrorInteraction) {
            this.controlProgram = controlProgram;
            this.itemsToCopyParent = itemsToCopyParent;
            this.itemsToCopy = itemsToCopy;
            this.languageInfo = languageInfo;
            this.serializeErrorInteraction = serializeErrorInteraction;
        }

        public LogicBlock getTopLevelLogicBlockToWriteOut() {
            return itemsToCopyParent;
        }

        public LogicList getTopLevelLogicListToWriteOut() {
            return itemsToCopy;
        }

        public LanguageInfo getLanguageInfo() {
            return languageInfo;
        }

        public void notifySerializationStarted(String informationAboutSerialization) {
            // do nothing
        }

        public void reportSerializationError(ErrorHolder errorHolder) {
            serializeErrorInteraction.reportSerializationError(errorHolder);
        }

        public boolean hasFatalErrors() {
            // This always answers false, whatever errors have been forwarded.
            return false;
        }
        
        public List<ValueSetIdentifier> getValueSets() {
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        public boolean shouldIncludePreviewImage() {
            return true;
        }

        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() {
            // Only meta microblocks referenced by the copied items are written. This keeps a
            // copied selection smaller than a whole-program write.
            return true;
        }

        public ErrorHolder getErrorHolder(String errorId) {
            return serializeErrorInteraction.getErrorHolder(errorId);
        }

        public void notifySerializationComplete(ControlProgram controlProgram) {
            serializeErrorInteraction.notifySerializationComplete(controlProgram);
        }
    }

}
