package com.callazo.green.toolscommon.utility.foundation;

/**
 * Checks control program names: the reference name rules, without global ('#') names.
 */
public class ControlProgramNameValidator<SiblingValidatorData> extends ReferenceNameValidator<SiblingValidatorData>
{
    /**
     * @param fieldName the name of the field being checked, used in messages
     */
    public ControlProgramNameValidator(String fieldName)
    {
        // False here keeps '#' global names from being accepted.
        super(fieldName, false);
    }
}
