/*
 * Adds a single fatal error when the classification argument is not in
 * EquipmentClassification.getAll(); a recognised classification adds nothing. The application name
 * in the message comes from the context given to the constructor, so the text names whichever
 * application runs this rule.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;

/**
 * Generates a fatal error if it encounters an unknown equipment classification value.
 */
public class EquipmentClassificationValidator implements ValidationRule
{
    /**
     * Used only to put the application name into the error message.
     */
    private Foundation.ApplicationContext applicationContext;

    public EquipmentClassificationValidator(Foundation.ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList)
    {
        // Membership depends on the equals of the classifications in the collection that getAll
        // returns.
        if (!EquipmentClassification.getAll().contains(equipmentClassification))
        {
            // The application name is read three times while the one message string is built, and
            // the error level is FATAL.
            mistakeDestinationList.add(new ErrorHolder("Unknown Equipment Classification." +
                    " This control program appears to be created with a different version of " + applicationContext.getApplicationName() + " and has an" +
                    " unknown equipment classification (Normal/UNI/ZN)." +
                    " This version of " + applicationContext.getApplicationName() + " cannot compile this equipment." +
                    " Any changes to this control program will be saved and the unknown classification will be preserved, however, it cannot be attached in SiteBuilder until you save it with the proper version of " + applicationContext.getApplicationName() + " or change the classification.", ErrorLevel.FATAL)
            );

        }
    }
}
