/*
 * Checks a control program for misplaced multiblock content. A MultiblockIOPoint placed directly
 * in the top logic block is reported first. Then every multiblock, at any depth, is walked with a
 * heritage stack that tracks the nesting, and each microblock whose definition is not allowed in
 * multiblocks is reported with that nesting.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPoint;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.validation.mistake.IOPointsInsideMultiblockMistake;
import com.callazo.logicbuilder.foundation.validation.mistake.MultiblockIOPointOutsideMultiblockMistake;

import java.util.Iterator;
import java.util.List;

public class MultiblockMicroblocksValidator implements ValidationRule {
    @Override
    public void validate(ValidationCancellation validationCancellation,
                         ControlProgram controlProgram,
                         EquipmentClassification equipmentClassification,
                         ErrorList mistakeDestinationList) {
        // This check runs before the multiblock test, so it still reports when the program
        // contains no multiblocks.
        validateMultiblockIOPointsOutsideOfMultiblock(validationCancellation, controlProgram, mistakeDestinationList);

        // With no top-level multiblocks there is nothing to descend into, so both the walk and its
        // heritage stack are skipped.
        if(controlProgram.getLogicBlock().getLogicList().getMultiblocks().isEmpty()){
            return;
        }

        // now walk the microblocks in the logic block looking for illegal microblocks
        MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
        validateGeographicTreeVisibleMicroblocksInsideMultiblocks(validationCancellation, controlProgram.getLogicBlock().getLogicList().getMultiblocks(), mistakeDestinationList, heritage);
    }

    private void validateMultiblockIOPointsOutsideOfMultiblock(ValidationCancellation validationCancellation,
                                                               ControlProgram controlProgram,
                                                               ErrorList mistakeDestinationList) {
        Iterator<Microblock> iterator = controlProgram.getLogicBlock().getLogicList().getMicroblocks().iterator();
        while(iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled()){
            Microblock microblock = iterator.next();

            // This is an exact class match, so only a plain MultiblockIOPoint is flagged, not an
            // instance of a subclass. Only the top level's microblocks are scanned here.
            if(microblock.getClass() == MultiblockIOPoint.class){
                MultiblockIOPointOutsideMultiblockMistake error = new MultiblockIOPointOutsideMultiblockMistake(microblock, controlProgram);
                mistakeDestinationList.add(error);
            }
        }
    }

    /**
     * Recurses depth first: each multiblock's contents are checked, then its nested multiblocks,
     * so every level is covered. Cancellation is checked before each multiblock.
     */
    private void validateGeographicTreeVisibleMicroblocksInsideMultiblocks(ValidationCancellation validationCancellation, List<Multiblock> multiblocks, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage) {
        Iterator<Multiblock> iterator = multiblocks.iterator();
        while(iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled()){
            Multiblock multiblock = iterator.next();
            // Stepping in before the check means each mistake carries the nesting down to the
            // multiblock that holds the offending microblock. The matching stepOutOfMultiblock
            // after the recursion restores the stack for the next sibling.
            heritage.stepIntoMultiblock(multiblock);

            containsIllegalMicroblocks(validationCancellation, multiblock, mistakeDestinationList, heritage);

            validateGeographicTreeVisibleMicroblocksInsideMultiblocks(validationCancellation, multiblock.getLogicBlock().getLogicList().getMultiblocks(), mistakeDestinationList, heritage);

            heritage.stepOutOfMultiblock();
        }
    }

    /**
     * Looks only at microblocks directly in this multiblock's logic list; deeper levels are
     * reached through the recursive caller.
     */
    private void containsIllegalMicroblocks(ValidationCancellation validationCancellation, Multiblock multiblock, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage) {
        Iterator iterator = multiblock.getLogicBlock().getLogicList().getMicroblocks().iterator();
        while(iterator.hasNext() && !validationCancellation.hasValidationBeenCanceled()){
            Microblock microblock = (Microblock)iterator.next();

            // The decision comes from the definition's flags rather than the microblock's class,
            // so any disallowed kind of microblock is reported, not only IO points.
            if(!microblock.getMicroblockDefinition().getMicroblockDefinitionFlags().isAllowedInMultiblocks()){
                IOPointsInsideMultiblockMistake error = new IOPointsInsideMultiblockMistake(microblock, heritage);
                mistakeDestinationList.add(error);
            }
        }
    }
}
