/*
 * Warns when a control program mixes set-color microblocks with setpoint-category microblocks.
 * validate walks the program's top logic block and every nested multiblock depth-first, keeping a
 * MultiblockHeritageStack in step with the descent. Each microblock goes to a ViolationInfo, which
 * sorts matches into two lists, each match with a snapshot of its nesting. After the walk, one
 * WARNING error holder is added only if both lists are non-empty, and it names every match as a
 * source, set-color ones first.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SetpointSetColorValidator implements ValidationRule
{
	@Override
	public void validate(ValidationCancellation validationCancellation,
	                     ControlProgram controlProgram,
	                     EquipmentClassification equipmentClassification,
	                     ErrorList mistakeDestinationList)
	{
		// One ViolationInfo gathers matches from the whole tree, so the pairing check sees blocks
		// at any depth; e.g. a set-color block at top level and a setpoint block two multiblocks
		// down still trigger the warning.
		ViolationInfo violationInfo = new ViolationInfo();
		MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
		validateLogicBlock(validationCancellation, controlProgram.getLogicBlock(), heritage, violationInfo);
		// Runs even after cancellation, reporting from whatever was gathered so far.
		violationInfo.addErrorHolderIfApplicable(mistakeDestinationList);
	}

	private void validateLogicBlock(ValidationCancellation validationCancellation,
	                                LogicBlock logicBlock,
	                                MultiblockHeritageStack heritage,
	                                ViolationInfo violationInfo)
	{
		// Cancellation is checked before each microblock; once set, the rest of this list is
		// skipped, but nested multiblocks are still entered and their own loops then stop at once.
		for (Iterator iterator = logicBlock.getLogicList().getMicroblocks().iterator(); iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled(); )
		{
			Microblock microblock = (Microblock)iterator.next();
			violationInfo.handleMicroblock(microblock, heritage);
		}

		for (Iterator multiblockIterator = logicBlock.getLogicList().getMultiblocks().iterator(); multiblockIterator.hasNext(); )
		{
			Multiblock multiblock = (Multiblock)multiblockIterator.next();
			// Step in before recursing and out after, so the stack names exactly the multiblock
			// chain down to the block being scanned; the pair must stay balanced or later
			// snapshots record a wrong path.
			heritage.stepIntoMultiblock(multiblock);
			validateLogicBlock(validationCancellation, multiblock.getLogicBlock(), heritage, violationInfo);
			heritage.stepOutOfMultiblock();
		}
	}

	private class ViolationInfo
	{
		List<MicroblockInfo> setColorMicroblocks = new ArrayList<>();
		List<MicroblockInfo> setpointMicroblocks = new ArrayList<>();

		public void addErrorHolderIfApplicable(ErrorList mistakeDestinationList)
		{
			// Both kinds must be present; with only one kind, or none, nothing is reported.
			if (!setColorMicroblocks.isEmpty() && !setpointMicroblocks.isEmpty())
			{
				mistakeDestinationList.add(generateErrorHolder());
			}
		}

		public ErrorHolder generateErrorHolder()
		{
			SetpoinSetColorErrorHolder errorHolder = new SetpoinSetColorErrorHolder("It is not recommended to have both setpoint and set-color microblocks in a single control program. It results in invalid colors.", ErrorLevel.WARNING);
			addMicroblockInfo(setColorMicroblocks, errorHolder);
			addMicroblockInfo(setpointMicroblocks, errorHolder);

			return errorHolder;
		}

		private void addMicroblockInfo(List<MicroblockInfo> microblockInfo, ErrorHolder errorHolder)
		{
			for (Iterator<MicroblockInfo> iterator = microblockInfo.iterator(); iterator.hasNext(); )
			{
				MicroblockInfo info = iterator.next();
				errorHolder.addSource(info.microblock, info.heritage);
			}
		}

		public void handleMicroblock(Microblock microblock, MultiblockHeritageStack heritage)
		{
			// The name test comes first, so a set-color block is never also counted as a setpoint
			// even if its category were Setpoint.
			if ("m$setcl".equals(microblock.getDefinitionName()))
			{
				// Each record gets its own copy of the heritage stack, so it shows the stack's
				// state at capture, not at read time.
				setColorMicroblocks.add(new MicroblockInfo(microblock, new MultiblockHeritageStack(heritage)));
			}
			else if (MicroblockCategory.Setpoint == microblock.getMicroblockDefinition().getMicroblockDefinitionFlags().getMicroblockCategory())
			{
				setpointMicroblocks.add(new MicroblockInfo(microblock, new MultiblockHeritageStack(heritage)));
			}
		}
	}

	private class MicroblockInfo
	{
		Microblock microblock;
		MultiblockHeritageStack heritage;

		public MicroblockInfo(Microblock microblock, MultiblockHeritageStack heritage)
		{
			this.microblock = microblock;
			this.heritage = heritage;
		}
	}

	public static class SetpoinSetColorErrorHolder extends ErrorHolder
	{
		public SetpoinSetColorErrorHolder(String message, ErrorLevel errorLevel)
		{
			super(message, errorLevel);
		}
	}
}
