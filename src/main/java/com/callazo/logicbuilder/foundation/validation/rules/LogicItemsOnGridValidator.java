/*
 * Reports a LogicItemNotOnGridMistake for each microblock, wire and label whose anchor point is
 * off the 8-unit grid, at every nesting level. The four-argument validate roots a heritage stack
 * at the top logic block. The overload visits one logic list with a cancelable visitor, and for
 * each multiblock it steps the stack in, recurses into that multiblock's logic block, then steps
 * out. Figures are visited but not checked. keepVisiting lets cancellation stop the visit.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitorCancelable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.validation.mistake.LogicItemNotOnGridMistake;

import java.awt.Point;

public class LogicItemsOnGridValidator implements ValidationRule
{

    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, final ErrorList mistakeDestinationList)
    {
        final MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
        validate(validationCancellation, controlProgram.getLogicBlock(), mistakeDestinationList, heritage);
    }

    /**
     * Works on any logic block, but the heritage stack passed in must already be positioned at
     * that block's nesting level, because mistakes record it as their path.
     */
    public void validate(final ValidationCancellation validationCancellation, LogicBlock logicBlock, final ErrorList mistakeDestinationList, final MultiblockHeritageStack heritage)
    {
        logicBlock.getLogicList().visitElementsCancelable(7, new LogicListVisitorCancelable() {

            public void visitingMicroblock(Microblock microblock)
            {
                if (!isOnGrid(microblock.getLocation()))
                {
                    LogicItemNotOnGridMistake logicItemNotOnGridMistake = new LogicItemNotOnGridMistake(microblock, heritage);
                    mistakeDestinationList.add(logicItemNotOnGridMistake);
                }
                // A multiblock's own location is checked first, then its contents. The recursive
                // call goes through LogicItemsOnGridValidator.this because the anonymous visitor
                // has no validate method of its own.
                if (microblock.isMultiblock())
                {
                    Multiblock multiblock = (Multiblock) microblock;
                    heritage.stepIntoMultiblock(multiblock);
                    LogicItemsOnGridValidator.this.validate(validationCancellation, multiblock.getLogicBlock(), mistakeDestinationList, heritage);
                    heritage.stepOutOfMultiblock();
                }
            }

            public void visitingFigure(Figure figure)
            {
            }

            public void visitingWire(Wire wire)
            {
                if (!isOnGrid(wire.getLocation()))
                {
                    LogicItemNotOnGridMistake logicItemNotOnGridMistake = new LogicItemNotOnGridMistake(wire, heritage);
                    mistakeDestinationList.add(logicItemNotOnGridMistake);
                }
            }

            public void visitingLabel(Label label)
            {
                // Labels are checked by their junction point rather than a location.
                if (!isOnGrid(label.getJunctionPoint()))
                {
                    LogicItemNotOnGridMistake logicItemNotOnGridMistake = new LogicItemNotOnGridMistake(label, heritage);
                    mistakeDestinationList.add(logicItemNotOnGridMistake);
                }
            }

            public boolean keepVisiting()
            {
                return !validationCancellation.hasValidationBeenCanceled();
            }
        });
    }

    /**
     * Both coordinates must be multiples of 8: (16, 24) is on the grid, while (16, 20) is not
     * because 20 % 8 is 4. In Java, -8 % 8 is 0, so negative multiples count as on the grid, while
     * -4 % 8 is -4 and does not.
     */
    public static boolean isOnGrid(Point location)
    {
        // grid points are 8 units apart
        return location.x % 8 == 0 && location.y % 8 == 0;
    }
}
