/*
 * Reads serialized logic from the clipboard as a byte array of the registered flavor and loads it
 * into a standalone control program with the native serializer. It then begins merging that
 * program into a destination program and logic block. Before the merge, microblocks that the
 * restriction strategy rejects for the destination are removed from the pasted logic list. The
 * merge service returns a MergeEditor, flagged as a paste, which the caller drives to finish
 * placing the logic. Serializer callbacks reach the caller's PasteInteraction through a private
 * adapter that answers false to addToControlProgramLord and to hasFatalErrors.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ClipboardAssistant;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.services.utils.MicroblockRestrictionStrategy;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

/**
 * Reads logic from the clipboard and starts merging it into a destination control program.
 */
public class PasteService {

	// clipboard flavor carrying the serialized logic
	public final static ClipboardAssistant.ByteArrayDataFlavor dataFlavor = new ClipboardAssistant.ByteArrayDataFlavor("logic-builder-source-byte-array");

	private MergeService mergeService;

	private MicroblockRestrictionStrategy restrictionStrategy;

	/**
	 * Looked up once in the constructor from the buffer serialization service, which is not kept;
	 * every paste reuses this serializer.
	 */
	private NativeSerializer nativeSerializer;

	public PasteService(MergeService mergeService,
	                    BufferSerializationService bufferSerializationService,
	                    MicroblockRestrictionStrategy restrictionStrategy) {

		this.mergeService = mergeService;
		this.restrictionStrategy = restrictionStrategy;
		nativeSerializer = bufferSerializationService.getSerializerForClass(NativeSerializer.class);
	}

	/**
	 * Returns null when the clipboard bytes yield no control program. Otherwise it returns
	 * whatever beginMerge gives, which is marked as a paste only when non-null, so callers must
	 * handle null in both cases.
	 */
	public MergeEditor paste(PasteInteraction pasteInteraction,
	                         MergeService.MergeInteraction mergeInteraction,
	                         ControlProgram destinationControlProgram,
	                         LogicBlock destinationLogicBlock,
	                         ValueSetIdentifierLord destinationValueSetIdentifierLord,
	                         LanguageInfo languageInfo,
	                         UndoList undoList,
	                         Modifiable modifiable,
	                         EditorInteraction interaction,
	                         LanguageLocaleCorrelator languageLocaleCorrelator) {

		byte[] byteBuffer = getByteBuffer();

		// The clipboard bytes become a separate control program, named paste and loaded in the
		// end-user context, with serializer callbacks routed through the adapter below.
		ControlProgram controlProgram = nativeSerializer.serializeInFromBuffer(
				byteBuffer,
				"paste",
				false,
				new PasteSerializationInteraction(pasteInteraction, languageInfo),
				languageLocaleCorrelator,
				SerializationContext.EndUser);

		if (controlProgram == null) return null;

		// The undo/redo label is looked up by key each time it is requested, using the
		// LanguageInfo passed at that moment; that parameter shadows the one given to paste.
		CompoundMemento.Description description = new CompoundMemento.Description() {

			public String getDescription(LanguageInfo languageInfo) {
				return languageInfo.getText("paste_undo_redo");
			}
		};

		LogicBlock logicBlock = controlProgram.getLogicBlock();

	    // Restricted microblocks are stripped from the pasted logic list in place before merging,
	    // judged against the destination program, so they never reach beginMerge.
	    restrictionStrategy.removeRestrictedMicroblocks(logicBlock.getLogicList(), destinationControlProgram);

	    MergeEditor mergeEditor = mergeService.beginMerge(
			    mergeInteraction,
			    controlProgram,
			    destinationControlProgram,
			    logicBlock,
			    controlProgram.getValueSetLord(),
			    destinationLogicBlock,
			    destinationValueSetIdentifierLord,
			    undoList,
			    modifiable,
			    interaction,
			    true,
				description,
				languageInfo);

		if (mergeEditor != null) {
			mergeEditor.setIsForPasteInsteadOfSymbolInsertion();
		}

		return mergeEditor;
    }

	private byte[] getByteBuffer() {
		return ClipboardAssistant.getByteArrayFromClipboard(dataFlavor);
	}

	public interface PasteInteraction extends SerializeErrorInteraction {}

	/**
	 * Forwards error lookup, error reports and the start and complete notices to the caller's
	 * PasteInteraction, and answers the remaining questions with fixed values.
	 */
	private class PasteSerializationInteraction implements NativeSerializer.NativeInSerializerInteraction {

		private PasteInteraction pasteInteraction;
		private LanguageInfo languageInfo;

		public PasteSerializationInteraction(PasteInteraction pasteInteraction, LanguageInfo languageInfo) {
			this.pasteInteraction = pasteInteraction;
			this.languageInfo = languageInfo;
		}

		public boolean addToControlProgramLord() {
			return false;
		}

		public Class getSerializerClass() {
			return NativeSerializer.class;
		}

		public String getTitle() {
			return null;
		}

		public LanguageInfo getLanguageInfo() {
			return languageInfo;
		}

		public void reportSerializationError(ErrorHolder errorHolder) {
			pasteInteraction.reportSerializationError(errorHolder);
		}

		public ErrorHolder getErrorHolder(String errorId) {
			return pasteInteraction.getErrorHolder(errorId);
		}

		public void notifySerializationStarted(String informationAboutSerialization) {
			pasteInteraction.notifySerializationStarted(informationAboutSerialization);
		}

		public void notifySerializationComplete(ControlProgram controlProgram) {
			pasteInteraction.notifySerializationComplete(controlProgram);
		}

		/**
		 * Stays false here even after errors have been forwarded to the PasteInteraction.
		 */
		public boolean hasFatalErrors() {
			return false;
		}

		public void showEiwImportWarning() {
		}
	}
}
