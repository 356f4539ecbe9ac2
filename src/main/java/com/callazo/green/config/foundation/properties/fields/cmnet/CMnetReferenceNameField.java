/*
 * Edits a CMnet node's reference name with the inherited reference-name behaviour. It plugs in a
 * validator whose length rule allows at most eight characters, not counting a leading global
 * prefix. Empty names and over-long names are Fatal errors.
 */
package com.callazo.green.config.foundation.properties.fields.cmnet;

import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

public class CMnetReferenceNameField extends ReferenceNameCoreNodeField
{
    /**
     * Limit applied by getMaximumAllowedCharacters in the nested validator.
     */
    public static final int REFERENCE_NAME_CMNET_MAXIMUM_LENGTH = 8;

    @Override
    public String toString()
    {
        return "CMnet Reference Name: " + getValue() + dumpErrorForDebugPurposes();
    }

    public CMnetReferenceNameField(boolean isNew, boolean isEnabled, ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction, DisplayNameCoreNodeField displayNameField)
    {
        super(isNew, isEnabled, referenceNameInteraction, displayNameField);
    }

    @Override
    protected ReferenceNameValidator createReferenceNameValidator()
    {
        return new CMNetReferenceNameValidator(getFieldName(), false);
    }

    /**
     * Inner class, so it can use the enclosing field's constant and name. Global reference names
     * are turned off in its constructor.
     */
    private class CMNetReferenceNameValidator extends ReferenceNameValidator
    {
        public CMNetReferenceNameValidator(String fieldName, boolean allowGlobalReferenceNames)
        {
            super(fieldName, allowGlobalReferenceNames);
        }

        /**
         * An empty name is a Fatal error. A name with the global prefix may have one extra
         * character: a nine-character name with the prefix passes, while "ABCDEFGHI" without it
         * fails.
         */
        protected EditorFieldError validateReferenceNameLength(String referenceName)
        {
            if (referenceName.length() == 0)
                return new BasicEditorFieldError("The reference name is a required field." ,ErrorLevel.Fatal);

            int length = getMaximumAllowedCharacters();

            if (referenceName.startsWith(ReferenceNameValidator.GLOBAL_REFERENCE_NAME_CHARACTER_STRING))
                length++;
            if (referenceName.length() > length)
                return new BasicEditorFieldError("A CMnet reference name cannot be greater than " + length + " characters long (excluding a preceding '#').", ErrorLevel.Fatal);

            return null;
        }

        public int getMaximumAllowedCharacters()
        {
            return REFERENCE_NAME_CMNET_MAXIMUM_LENGTH;
        }
    }
}
