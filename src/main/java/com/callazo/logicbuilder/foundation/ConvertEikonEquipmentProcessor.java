/*
 * Converts a single EIKON equipment file during a batch run by reading it with the native
 * serializer and writing it back to the same path. processSingleFile checks the file type and
 * reads the file, then sets the metric flag on the default value set. It refuses programs
 * classified as ZN that fail validation, then backs up the original and writes. Each file is
 * marked as not processed, failed or successful. The two inner interaction classes answer the
 * serializer's questions without any UI, and generateFailureText shortens a read error list for
 * the batch report.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.BatchFileProcessor;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.FormatLord;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.io.File;
import java.util.List;

public class ConvertEikonEquipmentProcessor extends LogicBuilderBatchFileProcessor {

	private XeikonSerializer xeikonSerializer;
	private ServiceDirector serviceDirector;
	private LanguageLocaleCorrelator languageLocaleCorrelator;
	private LanguageInfo applicationLanguageInfo;
	private boolean isMetric;

	public ConvertEikonEquipmentProcessor(BatchFileProcessor.UIInteraction uiInteraction, FormatLord formatLord, ServiceDirector serviceDirector, LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo applicationLanguageInfo, boolean isMetric) {
		super(uiInteraction, formatLord);
		this.serviceDirector = serviceDirector;
		this.languageLocaleCorrelator = languageLocaleCorrelator;
		this.applicationLanguageInfo = applicationLanguageInfo;
		this.isMetric = isMetric;
		xeikonSerializer = formatLord.getSerializer(XeikonSerializer.class);

	}

	@Override
	protected void processFileAsDataInputter(File file, DataInputter dataInputter) {		// we always do processSingleFile instead
	}
	
	/**
	 * Each exit path marks the file exactly once, and the return after each mark keeps the file
	 * from later being backed up or overwritten.
	 */
	protected void processSingleFile(File file) {
		if (!xeikonSerializer.isEikonEquipment(file)){
			markAsNotProcessed(file, "Not an EIKON for WebCTRL equipment file.");
			return;
		}
		
		InternalNativeInSerializerInteraction inSerializerInteraction = new InternalNativeInSerializerInteraction(applicationLanguageInfo);
		// nativeCompiledSerializer is inherited from the base class; problems found while reading
		// are collected in the interaction and checked next.
		ControlProgram controlProgram = nativeCompiledSerializer.serializeInSpecificFile(file, false, inSerializerInteraction, languageLocaleCorrelator, SerializationContext.EndUser);
		if (inSerializerInteraction.getErrors() != null && !inSerializerInteraction.getErrors().isEmpty()) {
			markAsFailure(file, generateFailureText(inSerializerInteraction.getErrors()));
			return;
		}
		
		// Applied before validation and writing, so the written file carries the metric setting
		// passed to the constructor.
		controlProgram.getValueSetLord().getDefaultValueSetIdentifier().setMetric(isMetric);
		if (controlProgram.getEquipmentClassification() == EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN){
			ValidationService validationService = serviceDirector.getService(ValidationService.class);
			ErrorList mistakeDestinationList = new ErrorList();
			// Any entry from validating a ZN program stops the conversion before the backup,
			// leaving the file as it was.
			validationService.validateImmediately(controlProgram, mistakeDestinationList);
			if(!mistakeDestinationList.isEmpty()){
					markAsNotProcessed(file, "This file is specially tagged for ZN. " +
							"Converting it will lose the tagging and it will no longer compile. " +
							"It will not be converted.");
					return;
			}
		}

		// Runs only after every check has passed and before the file is overwritten in place.
		backupOriginal(file);


		InternalNativeOutFileSerializerInteraction outSerializerInteraction = new InternalNativeOutFileSerializerInteraction(controlProgram, applicationLanguageInfo);
		nativeCompiledSerializer.serializeOutToSpecificFile(file, controlProgram, outSerializerInteraction, languageLocaleCorrelator, "Convert Eikon Plugin");
		// Only fatal errors fail the file; reported errors below that level still end in success.
		if (outSerializerInteraction.hasFatalErrors()){
			markAsFailure(file, outSerializerInteraction.getErrors().toString());
			return;
		}

		markAsSuccessful(file);
		
	}
	
	private class InternalNativeInSerializerInteraction extends BasicSerializeErrorInteraction implements NativeSerializer.NativeInSerializerInteraction {

		public InternalNativeInSerializerInteraction(LanguageInfo languageInfo) {
			super(languageInfo);
		}

		@Override
		public void showEiwImportWarning() {
			// no UI during batch conversion, so the warning is not shown
		}
		
		
	}

	private class InternalNativeOutFileSerializerInteraction extends BasicSerializeErrorInteraction implements NativeSerializer.NativeOutFileSerializerInteraction {
		private ControlProgram controlProgram;

		public InternalNativeOutFileSerializerInteraction(ControlProgram controlProgram, LanguageInfo languageInfo) {
			super(languageInfo);
			this.controlProgram = controlProgram;
		}

		@Override
		public void warnUserFileNameIsIllegal(String fileName, String reason) {
			// Records the warning through reportSerializationError at FATAL level instead of
			// asking the user.
			reportSerializationError(new ErrorHolder("Illegal file name: '" + fileName + "'. Reason: " + reason, ErrorLevel.FATAL));
		}

		@Override
		public boolean shouldUpdateCurrentControlProgram() {
			return true;
		}

		@Override
		public boolean allowPoundSignsInFileName() {
			return false;
		}


		@Override
		public LogicBlock getTopLevelLogicBlockToWriteOut() {
			return this.controlProgram.getLogicBlock();
		}

		@Override
		public LogicList getTopLevelLogicListToWriteOut() {
			return this.controlProgram.getLogicBlock().getLogicList();
		}

		@Override
		public List<ValueSetIdentifier> getValueSets() {
			return this.controlProgram.getValueSetLord().getValueSetIdentifiers();
		}

		@Override
		public boolean shouldIncludePreviewImage() {
			return true;
		}

		@Override
		public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() {
			return false;
		}
	}

	/**
	 * Shows only the first error's message, in the application locale, and counts the rest. One
	 * error gives the message plus the closing sentence; two add " 1 more error exists."; four add
	 * " 3 more errors exist.". An empty list returns an empty string without the closing sentence.
	 */
	private String generateFailureText(ErrorList errors) {
		if (errors.isEmpty())
			return "";
		String error = errors.get(0).getMessage(applicationLanguageInfo.getLocale());
		if (errors.size() > 1){
			if (errors.size() > 2)
				error += " " + (errors.size() - 1) + " more errors exist.";
			else
				error += " 1 more error exists.";
		}
		error += " Open in LogicBuilder to see the full details.";
		return error;
	}

}
