/*
 * Reports each microblock in a control program whose definition is exactly
 * UnknownMicroblockDefinition, as an UnknownMicroblockMistake added to the caller's error list.
 * validate builds one MultiblockHeritageStack rooted at the program's logic block and hands it to
 * validateLogicBlock. That method checks its own microblocks, then recurses into each multiblock's
 * logic block, so nested levels are covered depth first. The one shared stack is stepped into
 * before each recursive call and stepped out of after it, so it is at the current depth whenever a
 * mistake is built.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.UnknownMicroblockDefinition;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.validation.mistake.UnknownMicroblockMistake;

import java.util.Iterator;

public class UnknownMicroblockValidator implements ValidationRule
{
	public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList)
	{
		MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
		
		validateLogicBlock(validationCancellation, controlProgram.getLogicBlock(), mistakeDestinationList, heritage);
	}
	
	private void validateLogicBlock(ValidationCancellation validationCancellation, LogicBlock logicBlock, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage)
	{
		Iterator microblockIterator = logicBlock.getLogicList().getMicroblocks().iterator();
		// Cancellation is checked before each microblock, and at every nesting level, since each
		// recursive call runs this same loop.
		while ((microblockIterator.hasNext()) && (!validationCancellation.hasValidationBeenCanceled()))
		{
			Microblock microblock = (Microblock)microblockIterator.next();
			// Exact class comparison, so a subclass of UnknownMicroblockDefinition is not reported
			// here.
			if (microblock.getDefinition().getClass() == UnknownMicroblockDefinition.class)
			{
				UnknownMicroblockMistake unknownMicroblockMistake = new UnknownMicroblockMistake(microblock, heritage);
				mistakeDestinationList.add(unknownMicroblockMistake);
			}
		}
		
		Iterator<Multiblock> multiblockIterator = logicBlock.getLogicList().getMultiblocks().iterator();
		while (multiblockIterator.hasNext())
		{
			Multiblock multiblock = multiblockIterator.next();
			// The step in and the step out must stay paired around the recursive call, or later
			// siblings and mistakes would see the wrong depth on the shared stack.
			heritage.stepIntoMultiblock(multiblock);
			validateLogicBlock(validationCancellation, multiblock.getLogicBlock(), mistakeDestinationList, heritage);
			heritage.stepOutOfMultiblock();
		}
	}

}
