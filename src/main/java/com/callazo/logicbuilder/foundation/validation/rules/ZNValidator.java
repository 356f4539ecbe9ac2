/*
 * For programs classified as ZN, counts the microblocks in the logic block tree against a fixed
 * limit and reports OCL microblocks without a valid signature. validate first checks the
 * classification and the program's override flag. populateValidationInfo then recurses through the
 * tree, skipping multiblocks that override ZN rules, and calls handleMicroblock for each
 * microblock. handleMicroblock skips groupings, reports unsigned OCL and adds to one shared
 * ValidationInfo counter unless the definition name is in the sorted uncounted list. When the walk
 * was not canceled and the count is over the limit, a TooManyMicroblocksForZN mistake is added.
 * gatherStatistics reuses the same walk and returns only the count.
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
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.OclMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.OclSignature;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ZNValidator implements ValidationRule
{
	/**
	 * A list of all the microblock definitions that are not counted.
	 */
	private String[] uncountedDefinitions;

	/**
	 * The check is a strict greater-than, so 700 counted microblocks pass and 701 fail.
	 */
	public static final int TOTAL_MICROBLOCK_COUNT_ALLOWED = 700;

	/**
	 * The same comparator sorts uncountedDefinitions and searches it; binarySearch only works if
	 * both use the same ordering.
	 */
	public static final DefinitionNameComparator COMPARATOR = new DefinitionNameComparator();
	


	/**
	 * Constructor.
	 */
	public ZNValidator(Librarian librarian)
	{
		initializeStatusDefinitions(librarian);
	}

	/**
	 * Stores the sorted names of the microblock definitions that are not counted
	 * toward the ZN microblock limit.
	 */
	private void initializeStatusDefinitions(Librarian librarian) {
		List<String> tempDefinitionList = new ArrayList<String>();
		tempDefinitionList.add("m$statb");
		tempDefinitionList.add("m$stata$ieee");
		tempDefinitionList.add("m$statt");
		tempDefinitionList.add("m$bbvsx1");
		tempDefinitionList.add("m$bavsx1");
		tempDefinitionList.add("m$bmsvsx1");
		tempDefinitionList.add("m$text");
		tempDefinitionList.add("m$prime");
		tempDefinitionList.add("m$ver");
		tempDefinitionList.add("multiblock-analog-input");
		tempDefinitionList.add("multiblock-analog-output");
		tempDefinitionList.add("multiblock-binary-input");
		tempDefinitionList.add("multiblock-binary-output");
		// Built once in the constructor; isNotCountedMicroblock depends on this array being
		// sorted.
		uncountedDefinitions = sortAndCreateArray(tempDefinitionList);
	}

	/**
	 * Sorts the given list in place, then copies it into a String array of the same size, which
	 * toArray fills and returns.
	 */
	static String[] sortAndCreateArray(List definitions)
	{
		// sorts the definition list
		Collections.sort(definitions, COMPARATOR);

		// now append it to the array
		String[] array = new String[definitions.size()];
		return (String[])definitions.toArray(array);
	}



	public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList)
	{
		// Without the force flag, a program whose ZN rules are overridden is not validated.
		validate(validationCancellation, controlProgram, equipmentClassification, mistakeDestinationList, false);
	}


	/**
	 * The force flag only bypasses the program-level override; non-ZN programs still return at
	 * once, and multiblocks with their own override are still skipped during the walk.
	 */
	public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList, boolean forceValidationWhenOverridden)
	{
		//only validate if the control program's classification is ZN
		if (equipmentClassification != EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN)
		{
			return;
		}
		//we should not validate if override is on
		if (controlProgram.areZNRulesOverriden() && !forceValidationWhenOverridden)
		{
			return;
		}

		ValidationInfo validationInfo = new ValidationInfo();
		MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
		populateValidationInfo(validationCancellation, validationInfo, controlProgram.getLogicBlock(), heritage, mistakeDestinationList, controlProgram);
		// If the walk was canceled, the count is partial, so no limit mistake is added; unsigned
		// OCL mistakes already found stay in the list.
		if (validationCancellation.hasValidationBeenCanceled())
		{
			return;
		}
		
		// Example: 712 counted microblocks exceed 700, so the mistake reports an overflow of 12.
		if (validationInfo.totalMicroblockCount > TOTAL_MICROBLOCK_COUNT_ALLOWED)
				mistakeDestinationList.add(new TooManyMicroblocksForZN(TOTAL_MICROBLOCK_COUNT_ALLOWED, validationInfo.totalMicroblockCount));


	}

	private void populateValidationInfo(ValidationCancellation validationCancellation, ValidationInfo validationInfo, LogicBlock logicBlock, MultiblockHeritageStack heritage, ErrorList mistakeDestinationList, ControlProgram controlProgram)
	{
		//first we run through all our microblocks, 
		for (Iterator<Microblock> iterator = logicBlock.getLogicList().getMicroblocks().iterator(); (iterator.hasNext())
		&& (!validationCancellation.hasValidationBeenCanceled()); )
		{
			Microblock microblock = iterator.next();
			handleMicroblock(logicBlock.getLogicList(), microblock, validationInfo, mistakeDestinationList, heritage);
		}
		
		//we will then iterate through the multiblocks in our microblocks, and run them through the rule set
		//we will not run a multiblock through the rule set if it has overriden validation
		for (Iterator<Multiblock> iterator = logicBlock.getLogicList().getMultiblocks().iterator(); iterator.hasNext(); )
		{
			Multiblock multiblock = iterator.next();
			// An overridden multiblock is skipped entirely, so neither its microblocks nor any
			// multiblocks nested in it are counted or checked.
			if ((multiblock.znRulesAreOverridden()))
			{
				continue;
			}
			// The step in and the step out stay paired around the recursion so each UnsignedOCL
			// mistake receives the shared stack at the current depth.
			heritage.stepIntoMultiblock(multiblock);
			populateValidationInfo(validationCancellation, validationInfo, multiblock.getLogicBlock(), heritage, mistakeDestinationList, controlProgram);
			heritage.stepOutOfMultiblock();
		}
	}
	
	/**
	 * One instance is shared by every recursive call of one walk, so the counter accumulates
	 * across all levels.
	 */
	private class ValidationInfo
	{
		int totalMicroblockCount = 0;
	}
	
	/**
	 * Reports unsigned OCL microblocks and increments the microblock count if the
	 * microblock needs to be counted.
	 * @param logicList The logic list
	 * @param microblock The microblock
	 * @param validationInfo A class object to hold a bunch of numbers
	 * @param mistakeDestinationList A list to hold any mistakes we find.
	 * @param heritage The multiblock path leading to the microblock
	 */
	private void handleMicroblock(LogicList logicList, Microblock microblock, ValidationInfo validationInfo, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage)
	{
		// Grouping members return before both the OCL check and the count.
		if (logicList.getGroupings().contains(microblock))
		{
			return; //Do not count default groupings
		}
		Definition definition = microblock.getDefinition();

		// An OCL microblock is checked for a signature and is still counted, because "m$ocl" is
		// not in the uncounted list.
		if (definition.getDefinitionName().equals("m$ocl"))
		{
			if (!isSignedOCL(microblock))
			{
				mistakeDestinationList.add(new UnsignedOCL(microblock, heritage));
			}
		}
		//certain types of microblocks are not counted toward the limit
		if (isNotCountedMicroblock(definition.getDefinitionName()))
		{ //do nothing
		}
		else
		{
			validationInfo.totalMicroblockCount++;
		}

	}

	/**
	 * Determines if the definition is in our list of <code>uncountedDefinitions</code>.
	 * @param definitionName The definition
	 * @return true if it is, if not, false.
	 */
	private boolean isNotCountedMicroblock(String definitionName)
	{
		// binarySearch returns a non-negative index only when the name is found in the sorted
		// array.
		return (Arrays.binarySearch(uncountedDefinitions, definitionName, COMPARATOR) >= 0);
	}

	private boolean isSignedOCL(Microblock microblock)
	{
		// Assumes any microblock whose definition name is "m$ocl" is an OclMicroblockInstance; any
		// other type makes this cast throw ClassCastException.
		OclMicroblockInstance oclMicroblock = (OclMicroblockInstance)microblock;
		// The OCL text is read from the instance's default value set, and only that text is
		// checked for a signature.
		String oclText = oclMicroblock.getPropertyValue(OclMicroblockInstance.OCL_TEXT_PATH, oclMicroblock.getDefaultValueSetIdentifier());
		return OclSignature.isValidlySignedOCL(oclText);
	}


	//*******************************
	/* Special mistake descriptions*/
	//*******************************


	public class TooManyMicroblocksForZN extends ErrorHolder
	{
		private Integer maximumAllowed;
		private Integer exceededBy;

		/**
		 * exceededBy stores the overflow rather than the count: a count of 750 against 700 stores
		 * 50, and both numbers fill the message.
		 */
		public TooManyMicroblocksForZN(int maximumAllowed, int currentCount)
		{
			super(ErrorLevel.FATAL);
			this.maximumAllowed = maximumAllowed;
			exceededBy = currentCount - maximumAllowed;
		}

		public ErrorClassification getClassification()
		{
			return ErrorClassification.SpecialOverridableCompile;
		}

		public String getMessage(Locale locale)
		{
			LanguageInfo languageInfo = getLanguageInfo(locale);
			return languageInfo.getText("Too-Many-Microblocks-for-ZN", new Object[]{maximumAllowed, exceededBy});
		}
	}

	public class NotAValidMicroblockForZN extends ErrorHolder
	{
		public NotAValidMicroblockForZN(Microblock microblock, MultiblockHeritageStack multiblockHeritageStack)
		{
			super(ErrorLevel.FATAL);
			addSource(microblock, multiblockHeritageStack);
		}

		public ErrorClassification getClassification()
		{
			return ErrorClassification.SpecialOverridableCompile;
		}

		public String getMessage(Locale locale)
		{
			Highlightable firstSource = getFirstSource();
			LanguageInfo languageInfo = getLanguageInfo(locale);
			// The cast holds because the constructor adds a Microblock as the first source.
			String microblockDisplayName = languageInfo.getText(((Microblock)firstSource).getDisplayNameKey());
			return languageInfo.getText("Microblock-0-is-not-allowed", new Object[]{microblockDisplayName});
		}
	}

	public class UnsignedOCL extends NotAValidMicroblockForZN
	{
		public UnsignedOCL(Microblock microblock, MultiblockHeritageStack multiblockHeritageStack)
		{
			super(microblock, multiblockHeritageStack);
		}

		/**
		 * Replaces the inherited message with a fixed text key that names no microblock.
		 */
		public String getMessage(Locale locale)
		{
			LanguageInfo languageInfo = getLanguageInfo(locale);
			String message = languageInfo.getText("ocl-tagged-for-zn-error");
			return message;
		}
	}

	public class TooManyMicroblocksOfACertainType extends ErrorHolder
	{
		List<Microblock> microblocks;
		private String errorMessageKey;
		private int maximumCount;

		public TooManyMicroblocksOfACertainType(String errorMessageKey, int maximumCount, List<Microblock> microblocks, MultiblockHeritageStack multiblockHeritageStack)
		{
			super(ErrorLevel.FATAL);
			this.errorMessageKey = errorMessageKey;
			this.maximumCount = maximumCount;
			// Each microblock becomes a source, and all of them are added with the same heritage
			// stack.
			for (Microblock microblock : microblocks)
			{
				addSource(microblock, multiblockHeritageStack);
			}
		}

		public ErrorClassification getClassification()
		{
			return ErrorClassification.SpecialOverridableCompile;
		}

		public String getMessage(Locale locale)
		{
			LanguageInfo languageInfo = getLanguageInfo(locale);
			String message = languageInfo.getText(errorMessageKey, new Object[]{maximumCount});
			return message;
		}

	}

	/**
	 * Carries only the total count back from gatherStatistics to callers outside this class.
	 */
	public static class StatisicsInfo
	{
		public int totalMicroblockCount = 0;

		public StatisicsInfo(int totalMicroblockCount)
		{
			this.totalMicroblockCount = totalMicroblockCount;
		}

	}
	/**
	 * Unlike validate, this does not check the classification or the program-level override, but
	 * overridden multiblocks are still skipped.
	 */
	public StatisicsInfo gatherStatistics(ControlProgram controlProgram)
	{
		ValidationInfo validationInfo = new ValidationInfo();
		MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
		ErrorList errorList = new ErrorList();
		// A token that never cancels, so the walk always runs to the end and the count is
		// complete.
		ValidationCancellation validationCancellation = new ValidationCancellation()
		{
			@Override
			public boolean hasValidationBeenCanceled()
			{
				return false;
			}
		};

		// Unsigned OCL mistakes still go into errorList, which is discarded afterwards; only the
		// count is returned.
		populateValidationInfo(validationCancellation, validationInfo, controlProgram.getLogicBlock(), heritage, errorList, controlProgram);

		return new StatisicsInfo(validationInfo.totalMicroblockCount);
	}
}
