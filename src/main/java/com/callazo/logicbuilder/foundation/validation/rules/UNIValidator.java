/*
 * Checks that a control program meant for UNI equipment has the structure it needs, and does
 * nothing for any other classification. The constructor builds name arrays (unsupported, clock,
 * setpoint, two kinds of zone-temperature source) and looks up the direct- and reverse-acting PID
 * definitions once, so later checks are binary searches and identity tests. validate walks the
 * logic block tree into a ValidationInfo, then checks in order that a clock and a setpoint exist,
 * that the setpoint's zone input is fed by a zone temperature, and that the PID loops take their
 * setpoint from the right setpoint output. Each failure is a FATAL error holder; earlier failures
 * end validation, while both PID checks can report.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.DefinitionNameComparator;
import com.callazo.logicbuilder.foundation.ErrorClassification;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.services.LinkService;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class UNIValidator implements ValidationRule
{
	/**
	 * Shared ordering for every binarySearch here; Arrays.binarySearch gives undefined results
	 * unless the array is sorted in this same order, so the name arrays must be kept in COMPARATOR
	 * order.
	 */
	public static final DefinitionNameComparator COMPARATOR = new DefinitionNameComparator();
	public static final String PID_SETPOINT_RECEPTACLE_NAME = "sp";
	public static final String COOLING_RECEPTACLE_NAME = "CL";
	public static final String HEATING_RECEPTACLE_NAME = "HT";
	public static final String ZONE_RECEPTACLE_NAME = "zone";
	public static final String ZONE_TEMP_TEXT_WITH_SPACE = "zone temp";
	/**
	 * Evaluates to "zone_temp"; accepted only for label names, not for a single-output
	 * microblock's display name.
	 */
	public static final String ZONE_TEMP_TEXT_WITH_UNDERSCORE = ZONE_TEMP_TEXT_WITH_SPACE.replace(" ", "_");

	private String[] unsupportedDefinitions;
	private String[] zoneTempDefinitionsWithMultipleOutputs;
	private String[] zoneTempDefinitionsWithSingleOutputs;
	private String[] clockDefinitions;
	private String[] setpointDefinitions;
	/**
	 * Kept to compare by identity against each microblock's definition in populateValidationInfo,
	 * so a PID only counts if its definition is this very object from the librarian.
	 */
	private Definition directActingPID;
	private Definition reverseActingPID;

	public UNIValidator(Librarian librarian)
	{
		initializeUnsupportedMicroblocks(librarian);
		initializeZoneTempDefinitionWithSingleOutputs(librarian);
		initializeZoneTempDefinitionWithMultipleOutputs(librarian);
		clockDefinitions = initializeClockDefinitions(librarian);
		setpointDefinitions = initializeSetpointDefinitions(librarian);
		directActingPID = librarian.getDefinition("m$pid2da");
		reverseActingPID = librarian.getDefinition("m$pid2ra");
	}

	private void initializeUnsupportedMicroblocks(Librarian librarian)
	{
		List<String> tempDefinitionList = new ArrayList<String>();
		tempDefinitionList.add("m$baf");
		tempDefinitionList.add("m$bpd");
		tempDefinitionList.add("m$bptax1");
		tempDefinitionList.add("m$opt");
		tempDefinitionList.add("m$setclr");
		tempDefinitionList.add("m$setcl");
		tempDefinitionList.add("m$dewp");
		tempDefinitionList.add("m$wetb");
		tempDefinitionList.add("m$fft");
		tempDefinitionList.add("m$ldstby");
		tempDefinitionList.add("m$integ");

		// The result is binary-searched with COMPARATOR in isUnsupportedMicroblock, so it must be
		// in that order; adding a name here makes any microblock with that definition name fail
		// UNI validation.
		unsupportedDefinitions = ZNValidator.sortAndCreateArray(tempDefinitionList);
	}

	private void initializeZoneTempDefinitionWithSingleOutputs(Librarian librarian)
	{
		List<String> tempDefinitionList = new ArrayList<String>();
		tempDefinitionList.add("m$baix1");
		tempDefinitionList.add("m$gaix1");
		tempDefinitionList.add("m$gai2x1");
		// These sources count as a zone temperature only by their display name, see
		// hasValidZoneTempConnection.
		zoneTempDefinitionsWithSingleOutputs = ZNValidator.sortAndCreateArray(tempDefinitionList);
	}

	private void initializeZoneTempDefinitionWithMultipleOutputs(Librarian librarian)
	{
		List<String> tempDefinitionList = new ArrayList<String>();
		tempDefinitionList.add("m$lstatx1");
		tempDefinitionList.add("m$rs");
		tempDefinitionList.add("m$rsf");
		// These sources count only when the link leaves their output named "zone".
		zoneTempDefinitionsWithMultipleOutputs = ZNValidator.sortAndCreateArray(tempDefinitionList);
	}

	public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList)
	{
		// Any classification other than UNI is skipped, adding no errors.
		if (equipmentClassification != EquipmentClassification.EQUIPMENT_CLASSIFICATION_UNI)
			return;

		ValidationInfo validationInfo = new ValidationInfo();
		MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
		// A false result means an unsupported microblock was found and already reported, so no
		// further checks run.
		if (!populateValidationInfo(validationCancellation, validationInfo, controlProgram.getLogicBlock(), heritage, mistakeDestinationList))
			return;

		if (validationCancellation.hasValidationBeenCanceled())
			return;

		// Both a clock and a setpoint are required; since the walk keeps only the last one found
		// of each, having several is not flagged here.
		if (validationInfo.setpointMicroblock == null || validationInfo.clockMicroblock == null)
		{
			mistakeDestinationList.add(new MissingRequiredMicroblocksForUNI());
			return;
		}

		boolean hasValidZoneTempConnection = hasValidZoneTempConnection(validationInfo.setpointMicroblock, zoneTempDefinitionsWithMultipleOutputs, zoneTempDefinitionsWithSingleOutputs, controlProgram);
		if (!hasValidZoneTempConnection)
		{
			mistakeDestinationList.add(new MissingRequiredInput());
			return;
		}

		// Heating output HT must feed every reverse-acting PID and cooling output CL every
		// direct-acting PID; the two checks are independent, so one program can get both errors.
		if (!PIDLoopsHookedToSetpointOutputAppropriately(validationInfo.setpointMicroblock, HEATING_RECEPTACLE_NAME, validationInfo.reverseActingPIDs))
		{
			mistakeDestinationList.add(new UNIValidator.MissingPIDLoopConnectionsForUNI(reverseActingPID, HEATING_RECEPTACLE_NAME));
		}
		if (!PIDLoopsHookedToSetpointOutputAppropriately(validationInfo.setpointMicroblock, COOLING_RECEPTACLE_NAME, validationInfo.directActingPIDs))
		{
			mistakeDestinationList.add(new UNIValidator.MissingPIDLoopConnectionsForUNI(directActingPID, COOLING_RECEPTACLE_NAME));
		}
	}

	/**
	 * Depth-first walk that returns false on the first unsupported microblock and true otherwise;
	 * cancellation ends both loops without returning false, which is why validate checks it again
	 * afterwards.
	 */
	private boolean populateValidationInfo(ValidationCancellation validationCancellation, ValidationInfo validationInfo, LogicBlock logicBlock, MultiblockHeritageStack heritage, ErrorList mistakeDestinationList)
	{
		for (Iterator<Microblock> iterator = logicBlock.getLogicList().getMicroblocks().iterator(); iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled(); )
		{
			Microblock microblock = iterator.next();
			Definition definition = microblock.getDefinition();
			// The order of tests decides the bucket: a name found among clocks is never tested as
			// setpoint or unsupported. A later clock or setpoint overwrites an earlier one, e.g.
			// two setpoints leave only the one seen last.
			if (isClock(definition.getDefinitionName()))
				validationInfo.clockMicroblock = microblock;
			else if (isSetpoint(definition.getDefinitionName()))
				validationInfo.setpointMicroblock = microblock;
			else if (isUnsupportedMicroblock(definition.getDefinitionName()))
			{
				// The heritage stack at this point names the multiblock chain that holds the
				// rejected microblock.
				mistakeDestinationList.add(new UNIValidator.NotAValidMicroblockForUNI(microblock, heritage));
				return false;
			}
			else if (directActingPID == definition)
				validationInfo.directActingPIDs.add(microblock);
			else if (reverseActingPID == definition)
				validationInfo.reverseActingPIDs.add(microblock);
		}

		for (Iterator<Multiblock> multiblockIterator = logicBlock.getLogicList().getMultiblocks().iterator(); multiblockIterator.hasNext() && !validationCancellation.hasValidationBeenCanceled(); )
		{
			Multiblock multiblock = multiblockIterator.next();
			// On a false return the step out below is skipped and the false is passed straight up,
			// ending the walk.
			heritage.stepIntoMultiblock(multiblock);
			if (!populateValidationInfo(validationCancellation, validationInfo, multiblock.getLogicBlock(), heritage, mistakeDestinationList))
			{
				return false;
			}
			heritage.stepOutOfMultiblock();
		}

		return true;
	}

	private class ValidationInfo
	{
		Microblock clockMicroblock = null;
		Microblock setpointMicroblock = null;
		List<Microblock> directActingPIDs = new ArrayList<Microblock>();
		List<Microblock> reverseActingPIDs = new ArrayList<Microblock>();
	}

	/**
	 * Returns false if the setpoint lacks the named output, or if any PID in the list has no "sp"
	 * input, has other than exactly one linked source, or is fed by a different receptacle. An
	 * empty PID list passes as long as the output exists.
	 */
	private boolean PIDLoopsHookedToSetpointOutputAppropriately(Microblock setpointMicroblock, String setpointOutputReceptacleName, List<Microblock> pidLoops)
	{
		Receptacle setpointOutputReceptacle = getReceptacle(setpointMicroblock.getOutputReceptacles(), setpointOutputReceptacleName);
		if (setpointOutputReceptacle == null)
			return false;
		for (Iterator<Microblock> iterator = pidLoops.iterator(); iterator.hasNext(); )
		{
			Microblock microblock = iterator.next();
			Receptacle receptacle = getReceptacle(microblock.getInputReceptacles(), PID_SETPOINT_RECEPTACLE_NAME);
			if (receptacle == null)
				return false;
			List<Receptacle> receptacleSourcesOfLink = LinkService.findReceptacleSourceOfLink(receptacle);
			// An unlinked sp input (zero sources) fails just like one with several.
			if (receptacleSourcesOfLink.size() != 1)
				return false;
			Receptacle sourceReceptacle = receptacleSourcesOfLink.get(0);
			// Identity test: the source must be this very receptacle of the found setpoint
			// microblock, not just one with the same name.
			if (sourceReceptacle != setpointOutputReceptacle)
				return false;
		}
		return true;
	}

	/**
	 * Linear search returning the first receptacle whose definition name matches ignoring case, or
	 * null when none does; the loop condition ends the scan once a match is kept.
	 */
	private Receptacle getReceptacle(List<Receptacle> receptacleList, String name)
	{
		Receptacle soughtReceptacle = null;
		for (Iterator<Receptacle> iterator = receptacleList.iterator(); iterator.hasNext() && soughtReceptacle == null; )
		{
			soughtReceptacle = iterator.next();
			if (!soughtReceptacle.getDefinition().getName().equalsIgnoreCase(name))
				soughtReceptacle = null;
		}
		return soughtReceptacle;
	}

	private boolean isUnsupportedMicroblock(String definitionName)
	{
		int pos = Arrays.binarySearch(unsupportedDefinitions, definitionName, COMPARATOR);
		return pos >= 0;
	}

	private boolean isClock(String definitionName)
	{
		return Arrays.binarySearch(clockDefinitions, definitionName, COMPARATOR) >= 0;
	}

	private boolean isSetpoint(String definitionName)
	{
		return Arrays.binarySearch(setpointDefinitions, definitionName, COMPARATOR) >= 0;
	}

	public class NotAValidMicroblockForUNI extends ErrorHolder
	{

		/**
		 * Takes the offending microblock as its first source; getMessage reads it back from there
		 * for the display name.
		 */
		public NotAValidMicroblockForUNI(Microblock microblock, MultiblockHeritageStack multiblockHeritageStack)
		{
			super(ErrorLevel.FATAL);
			addSource(microblock, multiblockHeritageStack);
		}

		public ErrorClassification getClassification()
		{
			// All four UNI error types share this classification and the FATAL level.
			return ErrorClassification.SpecialOverridableCompile;
		}

		public String getMessage(Locale locale)
		{
			LanguageInfo languageInfo = getLanguageInfo(locale);
			// The resource text is filled with the localized display name of the first source,
			// which the constructor set to the rejected microblock.
			return languageInfo.getText("Microblock-0-is-not-allowed-UNI", new Object[]{languageInfo.getText(((Microblock)getFirstSource()).getDisplayNameKey())});
		}
	}

	public class MissingRequiredMicroblocksForUNI extends ErrorHolder
	{

		public MissingRequiredMicroblocksForUNI()
		{
			super(ErrorLevel.FATAL);
		}

		public ErrorClassification getClassification()
		{
			return ErrorClassification.SpecialOverridableCompile;
		}

		public String getMessage(Locale locale)
		{
			LanguageInfo languageInfo = getLanguageInfo(locale);
			return languageInfo.getText("Missing-required-microblocks-for-UNI");
		}
	}

	public class MissingRequiredInput extends ErrorHolder
	{

		public MissingRequiredInput()
		{
			super(ErrorLevel.FATAL);
		}

		public ErrorClassification getClassification()
		{
			return ErrorClassification.SpecialOverridableCompile;
		}

		public String getMessage(Locale locale)
		{
			LanguageInfo languageInfo = getLanguageInfo(locale);
			return languageInfo.getText("Missing-required-input");
		}
	}

	public class MissingPIDLoopConnectionsForUNI extends ErrorHolder
	{
		private Definition pidDefinition;
		private String setpointOutput;


		/**
		 * pidDefinition supplies the PID's display name key and setpointOutput the receptacle
		 * name, e.g. reverseActingPID with "HT" for the heating check.
		 */
		public MissingPIDLoopConnectionsForUNI(Definition pidDefinition, String setpointOutput)
		{
			super(ErrorLevel.FATAL);
			this.pidDefinition = pidDefinition;
			this.setpointOutput = setpointOutput;
		}

		public ErrorClassification getClassification()
		{
			return ErrorClassification.SpecialOverridableCompile;
		}

		public String getMessage(Locale locale)
		{
			LanguageInfo languageInfo = getLanguageInfo(locale);
			return languageInfo.getText("All-0-microblocks-must-be-connected-to-setpoints-1-output-UNI",
											new Object[]
													{languageInfo.getText(pidDefinition.getDisplayNameResourceKey()), setpointOutput});
		}
	}

	/**
	 * Accepts either of two feeds into the setpoint's "zone" input: the label
	 * LinkService.findSingleLabelSource returns, if named zone temp, or a link that resolves to
	 * exactly one source receptacle on a known zone-temperature microblock. Anything else,
	 * including a setpoint with no zone input, returns false.
	 */
	private boolean hasValidZoneTempConnection(Microblock setpointMicroblock, String[] zoneTempDefinitionsWithMultipleOutputs, String[] zoneTempDefinitionsWithSingleOutputs, ControlProgram controlProgram)
	{
		Receptacle zoneInputReceptacle = getZoneInputReceptacle(setpointMicroblock);
		if (zoneInputReceptacle == null)
			return false;

		Label label = LinkService.findSingleLabelSource(zoneInputReceptacle);
		// A label with another name does not fail at once; the receptacle check below still runs.
		if (label != null && isLabelValidZoneTempInput(label))
			return true;

		// otherwise the zone input must come straight from a zone temp microblock
		List<Receptacle> receptacleSourceOfLink = LinkService.findNonMultiblockReceptacleSourceOfLink(zoneInputReceptacle);
		if (receptacleSourceOfLink.size() != 1)
			return false;

		Receptacle zoneTempReceptacle = receptacleSourceOfLink.get(0);
		Microblock microblock = zoneTempReceptacle.getMicroblock();
		// A multi-output source passes only if the link leaves its "zone" output; a link from
		// another output of the same microblock fails.
		if (Arrays.binarySearch(zoneTempDefinitionsWithMultipleOutputs, microblock.getDefinition().getDefinitionName(), COMPARATOR) >= 0)
		{
			if (zoneTempReceptacle.getDefinition().getName().equalsIgnoreCase(ZONE_RECEPTACLE_NAME))
				return true;
		}
		else if (Arrays.binarySearch(zoneTempDefinitionsWithSingleOutputs, microblock.getDefinition().getDefinitionName(), COMPARATOR) >= 0)
		{
			// Null when the microblock has no display name property, and equalsIgnoreCase(null) is
			// false, so such a source fails.
			String displayName = getDisplayName(microblock, controlProgram);
			// Only the spaced form is accepted here, so a display name of "zone_temp" fails though
			// the same text on a label passes.
			if (ZONE_TEMP_TEXT_WITH_SPACE.equalsIgnoreCase(displayName))
				return true;
		}

		return false;
	}

	/**
	 * Same case-insensitive first-match search as getReceptacle, fixed to the "zone" input; null
	 * when the setpoint has no such input.
	 */
	private Receptacle getZoneInputReceptacle(Microblock setpointMicroblock)
	{
		Receptacle zoneReceptacle = null;
		for (Iterator<Receptacle> iterator = setpointMicroblock.getInputReceptacles().iterator(); iterator.hasNext() && zoneReceptacle == null; )
		{
			zoneReceptacle = iterator.next();
			if (!zoneReceptacle.getDefinition().getName().equalsIgnoreCase(ZONE_RECEPTACLE_NAME))
				zoneReceptacle = null;
		}
		return zoneReceptacle;
	}

	private boolean isLabelValidZoneTempInput(Label label)
	{
		// Matches "zone temp" or "zone_temp" in any case, e.g. "Zone_Temp" passes and "zone  temp"
		// with two spaces fails.
		String displayName = label.getDisplayName().toLowerCase();
		return (displayName.equalsIgnoreCase(ZONE_TEMP_TEXT_WITH_SPACE) ||
						displayName.equalsIgnoreCase(ZONE_TEMP_TEXT_WITH_UNDERSCORE));
	}

	private String getDisplayName(Microblock microblock, ControlProgram controlProgram)
	{
		Path path = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.DISPLAY_NAME);
		if (path == null)
			return null;
		// The value is read from the program's default value set only, so a different name in
		// another value set is not considered.
		ValueSetIdentifier defaultValueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
		return microblock.getPropertyValue(path, defaultValueSetIdentifier);
	}

	private String[] initializeClockDefinitions(Librarian librarian)
	{
		List<String> tempDefinitionList = new ArrayList<String>();
		tempDefinitionList.add("m$bclockx1");
		tempDefinitionList.add("m$btloclockx1");
		tempDefinitionList.add("m$bmsclockx1");
		tempDefinitionList.add("m$bschedcs");
		return ZNValidator.sortAndCreateArray(tempDefinitionList);
	}

	/**
	 * Collects every library microblock definition whose category is Setpoint, so any of them
	 * counts as the program's setpoint in populateValidationInfo.
	 */
	private String[] initializeSetpointDefinitions(Librarian librarian)
	{
		List<String> tempDefinitionList = new ArrayList<String>();
		for (Iterator<MicroblockDefinition> iterator = librarian.getAllMicroblocks().iterator(); iterator.hasNext(); )
		{
			MicroblockDefinition microblockDefinition = iterator.next();
			if (microblockDefinition.getMicroblockDefinitionFlags().getMicroblockCategory() == MicroblockCategory.Setpoint)
			{
				tempDefinitionList.add(microblockDefinition.getDefinitionName());
			}
		}
		return ZNValidator.sortAndCreateArray(tempDefinitionList);
	}
}
