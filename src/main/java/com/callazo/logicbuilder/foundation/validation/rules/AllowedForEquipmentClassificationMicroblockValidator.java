/*
 * Checks each microblock against its definition's lists of allowed and disallowed equipment
 * classifications, and adds a mistake for each violation. It only does this when the program was
 * last edited by one of two end-user roles. validate roots a MultiblockHeritageStack at the top
 * logic block, and validateLogicBlock walks one block's microblocks before recursing into its
 * multiblocks through validateMultiblocks. The stack is stepped in and out around each descent, so
 * every mistake records the nesting path where it was found. Within any one block, all of that
 * block's violations are added before its children are visited.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.validation.mistake.AllowedForEquipmentClassificationMicroblockMistake;

import java.util.ArrayList;
import java.util.List;

public class AllowedForEquipmentClassificationMicroblockValidator implements ValidationRule
{
    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList)
    {
        // This mistake is only generated for End Users.
        if (!"End User".equals(controlProgram.getLastEditedBy()) && !"LBE End User".equals(controlProgram.getLastEditedBy())) return;

        MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
        validateLogicBlock(validationCancellation, controlProgram, controlProgram.getLogicBlock(), equipmentClassification, mistakeDestinationList, heritage);
    }

    private void validateLogicBlock(ValidationCancellation validationCancellation, ControlProgram controlProgram, LogicBlock logicBlock, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage)
    {
        List<Microblock> isAllowedViolations = new ArrayList<Microblock>();
        List<Microblock> isDisallowedViolations = new ArrayList<Microblock>();
        List<Microblock> microblockList = logicBlock.getLogicList().getMicroblocks();
        for (Microblock microblock : microblockList)
        {
            // Cancellation skips the remaining microblocks instead of breaking the loop, and
            // violations already collected are still reported below.
            if (validationCancellation.hasValidationBeenCanceled()) continue;
            // The two checks are independent, so one microblock can be reported twice: with
            // allowed [A] and disallowed [B], a program classified B fails both.
            if (!isAllowed(microblock, equipmentClassification)) isAllowedViolations.add(microblock);
            if (isDisallowed(microblock, equipmentClassification)) isDisallowedViolations.add(microblock);
        }
        generateErrors(isAllowedViolations, mistakeDestinationList, heritage);
        generateErrors(isDisallowedViolations, mistakeDestinationList, heritage);
        // Child multiblocks are visited only while validation has not been cancelled.
        if (!validationCancellation.hasValidationBeenCanceled()) validateMultiblocks(validationCancellation, controlProgram, logicBlock, equipmentClassification, mistakeDestinationList, heritage);
    }

    /**
     * An empty allowed list means no restriction. Otherwise the classification must equal one
     * entry: allowed [A, B] gives true for A and false for C.
     */
    private boolean isAllowed(Microblock microblock, EquipmentClassification equipmentClassification)
    {
        MicroblockDefinition definition = microblock.getMicroblockDefinition();
        List<EquipmentClassification> allowedEquipmentClassifications = definition.getAllowedEquipmentClassifications();
        if (allowedEquipmentClassifications.isEmpty()) return true;
        for (EquipmentClassification candidate : allowedEquipmentClassifications)
        {
            if (candidate.equals(equipmentClassification)) return true;
        }

        return false;
    }

    /**
     * An empty list means nothing is disallowed. The result is true only when an entry equals the
     * classification, so disallowed [B] gives true for B and false for A.
     */
    private boolean isDisallowed(Microblock microblock, EquipmentClassification equipmentClassification)
    {
        MicroblockDefinition definition = microblock.getMicroblockDefinition();
        List<EquipmentClassification> allowedEquipmentClassifications = definition.getDisallowedEquipmentClassifications();
        if (allowedEquipmentClassifications.isEmpty()) return false;
        for (EquipmentClassification candidate : allowedEquipmentClassifications)
        {
            if (candidate.equals(equipmentClassification)) return true;
        }

        return false;
    }

    private void validateMultiblocks(ValidationCancellation validationCancellation, ControlProgram controlProgram, LogicBlock logicBlock, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage)
    {
        List<Multiblock> multiblocks = logicBlock.getLogicList().getMultiblocks();
        for (Multiblock multiblock : multiblocks)
        {
            // Every step in must be matched by the step out after the recursive call, so that
            // later sibling multiblocks record the right path.
            heritage.stepIntoMultiblock(multiblock);
            validateLogicBlock(validationCancellation, controlProgram, multiblock.getLogicBlock(), equipmentClassification, mistakeDestinationList, heritage);
            heritage.stepOutOfMultiblock();
        }
    }

    /**
     * Adds one mistake per microblock, named by its definition name and tied to the current
     * heritage path. Both kinds of violation use the same mistake type, and an empty list adds
     * nothing.
     */
    private void generateErrors(List<Microblock> disallowedMicroblocks, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage)
    {
        for (Microblock microblock : disallowedMicroblocks)
        {
            ErrorHolder mistake = new AllowedForEquipmentClassificationMicroblockMistake(microblock.getDefinitionName());
            mistake.addSource(microblock, heritage);
            mistakeDestinationList.add(mistake);
        }
    }
}
