/*
 * Runs a TextMicroblockValidator over the program's top logic block and its edit order, resolved
 * against the default value set identifier, and appends every mistake it returns. Cancellation and
 * the equipment classification argument are not consulted.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.validation.TextMicroblockValidator;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class EditOrderValidator implements ValidationRule
{
    /**
     * Created once in the constructor and reused for every validate call.
     */
    private TextMicroblockValidator validationStrategy;

    public EditOrderValidator()
    {
        validationStrategy = new TextMicroblockValidator();
    }

    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList)
    {
        LogicBlock logicBlock = controlProgram.getLogicBlock();
        ValueSetIdentifier identifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        mistakeDestinationList.addAll(validationStrategy.validate(logicBlock, logicBlock.getEditOrder(), identifier));
    }
}
