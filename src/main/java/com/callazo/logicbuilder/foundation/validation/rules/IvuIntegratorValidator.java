/*
 * Adds a fatal error for each CCN device microblock found in a program whose stored classification
 * is Normal, unless the classification argument is the iVu integrator one. Two checks have to
 * agree before an error is added. validate tests the program's own classification, while the inner
 * method tests the classification passed in. A static product check can switch the inner search
 * off entirely.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;

public class IvuIntegratorValidator implements ValidationRule
{
    /**
     * Matched exactly and case-sensitively against each microblock's definition name.
     */
    public final static String ccnDeviceDefinition = "m$ccndev";

    public IvuIntegratorValidator()
    {
    }

    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList)
    {
        // Compares by reference against the Normal constant; any other classification skips the
        // check.
        if (controlProgram.getEquipmentClassification() == EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL)
        {
            verifyNormalEquipmentDoesNotHaveCCNDeviceMicroblock(controlProgram, equipmentClassification, mistakeDestinationList);
        }
    }

    private void verifyNormalEquipmentDoesNotHaveCCNDeviceMicroblock(ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList)
    {
        // When this static product flag is set, no error is added.
        if (CJProduct.isOemClassification13Hack()) return;

        LogicBlock logicBlock = controlProgram.getLogicBlock();
        // One error is added per match, so two CCN device microblocks under a non-integrator
        // classification give two identical errors.
        for (Microblock microblock : logicBlock.getLogicList().getMicroblocksAsFlatList())
        {
            if (microblock.getDefinitionName().equals(ccnDeviceDefinition))
            {
                if (equipmentClassification != EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR)
                {
                    mistakeDestinationList.add(new ErrorHolder("Illegal Equipment Classification." +
                            " Control programs that contain a CCN device microblock must be marked" +
                            " as iVu Integrator.", ErrorLevel.FATAL));
                }
            }
        }
    }
}
