/*
 * Reports restricted microblocks found anywhere in a control program's logic, including inside
 * nested multiblocks, unless the program's creator tag is one of five exempt values. validate
 * builds a MultiblockHeritageStack at the root and starts a mutual recursion. validateLogicBlock
 * scans one level and passes its findings to generateErrors. validateMultiblocks then steps the
 * shared heritage stack into each child multiblock, recurses, and steps back out. Pushes and pops
 * must stay paired so that each mistake records the correct nesting path to its microblock.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.validation.mistake.RestrictedMicroblockMistake;

import java.util.ArrayList;
import java.util.List;

public class RestrictedMicroblockValidator implements ValidationRule
{

    @Override
    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList)
    {
        // Programs whose creator tag matches any listed value skip the check entirely and add no
        // mistakes.
        if (notCreatedByEquipmentBuilder(controlProgram))
        {
            MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
            validateLogicBlock(validationCancellation, controlProgram, controlProgram.getLogicBlock(), mistakeDestinationList, heritage);
        }
    }

    private boolean notCreatedByEquipmentBuilder(ControlProgram controlProgram)
    {
        String createdBy = controlProgram.getCreatedBy();
        // The comparisons are exact and case-sensitive, and equals is called on createdBy
        // directly, so getCreatedBy must return a non-null value here.
        return !createdBy.equals("EquipmentBuilder") &&
                !createdBy.equals("ApplicationBuilder") &&
                !createdBy.equals("CcnAutoDiscover") &&
                !createdBy.equals("OpenUpdate") &&
                !createdBy.equals("FactoryTool");
    }

    private void validateLogicBlock(ValidationCancellation validationCancellation, ControlProgram controlProgram, LogicBlock logicBlock, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage)
    {
        List<Microblock> violations = new ArrayList<Microblock>();
        List<Microblock> microblockList = logicBlock.getLogicList().getMicroblocks();
        for (Microblock microblock : microblockList)
        {
            // A restricted microblock is flagged unless it is a multiblock marked secure. A
            // restricted plain microblock is flagged, and so is a restricted insecure multiblock,
            // but a restricted secure multiblock is not. Once cancellation is seen, later
            // microblocks are no longer collected, although the loop still runs to the end.
            if (!validationCancellation.hasValidationBeenCanceled() && controlProgram.isMicroblockRestricted(microblock) &&
                (!microblock.isMultiblock() || (microblock.isMultiblock() && !((Multiblock)microblock).isSecure())))
            {
                violations.add(microblock);
            }
        }

        // Mistakes for this level are added before descending, so a parent level's mistakes come
        // before its children's in the list.
        generateErrors(violations, mistakeDestinationList, heritage);
        
        // Descent stops once validation is canceled, which leaves the deeper levels unchecked.
        if (!validationCancellation.hasValidationBeenCanceled())
        {
            validateMultiblocks(validationCancellation, controlProgram, logicBlock, mistakeDestinationList, heritage);
        }
    }

    private void validateMultiblocks(ValidationCancellation validationCancellation, ControlProgram controlProgram, LogicBlock logicBlock, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage)
    {
        List<Multiblock> multiblocks = logicBlock.getLogicList().getMultiblocks();
        for (Multiblock multiblock : multiblocks)
        {
            // Pushing before and popping after the recursive call keeps the shared stack at the
            // current depth for the sibling multiblocks that follow.
            heritage.stepIntoMultiblock(multiblock);
            validateLogicBlock(validationCancellation, controlProgram, multiblock.getLogicBlock(), mistakeDestinationList, heritage);
            heritage.stepOutOfMultiblock();
        }
    }

    private void generateErrors(List<Microblock> restrictedMicroblocks, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage)
    {
        for (Microblock microblock : restrictedMicroblocks)
        {
            // One mistake is made per violating microblock, named by its definition name and tied
            // to the heritage current at this level.
            RestrictedMicroblockMistake mistake = new RestrictedMicroblockMistake(microblock.getDefinitionName());
            mistake.addSource(microblock, heritage);
            mistakeDestinationList.add(mistake);
        }
    }
}
