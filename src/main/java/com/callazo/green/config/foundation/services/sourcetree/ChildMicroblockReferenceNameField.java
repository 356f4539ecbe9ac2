/*
 * Text field for a rule's child microblock reference name whose checks follow the rule type chosen
 * in a shared DataTargetTypeField. For INTEROP the text is split into slash-separated portions and
 * each portion is checked on its own; for other types the whole text goes through the standard
 * validator. The field observes the type field between initialize and cleanup and revalidates when
 * the type changes. The static validate overload lets rule checks run without a field instance.
 */
package com.callazo.green.config.foundation.services.sourcetree;

import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.core.utility.sourcetree.RuleType;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

import java.util.Iterator;
import java.util.List;

public class ChildMicroblockReferenceNameField extends AbstractTextEditorField implements EditorField.EditorFieldValueChangeObserver {
    /**
     * Per-keystroke character check allowing underscore and hyphen; the one below also allows
     * slash for INTEROP paths.
     */
    private static ReferenceNameValidator validCharacterReferenceNameValidator = new ReferenceNameValidator("Child Microblock Reference Name", false) {
        @Override
        protected String getValidSymbolCharacters() {
            return "_-";
        }
    };
    private static ReferenceNameValidator validCharacterReferenceInterOpNameValidator = new ReferenceNameValidator("Child Microblock Reference Name", false) {
        @Override
        protected String getValidSymbolCharacters() {
            return "_-/";
        }
    };
    private static ReferenceNameValidator standardReferenceNameContentValidator = new StandardReferenceNameValidator();
    private static ReferenceNameValidator interOpReferenceNameContentValidator = new InterOpReferenceNameValidator();

    private DataTargetTypeField dataTargetTypeField;

    private static class StandardReferenceNameValidator extends ReferenceNameValidator {
        private StandardReferenceNameValidator() {
            super("Child Microblock Reference Name", false);
        }

        @Override
        protected String getValidSymbolCharacters() {
            return "_-";
        }
    }

    /**
     * Applied to each INTEROP path portion; it differs from the standard validator only in
     * getMaximumAllowedCharacters returning 8.
     */
    private static class InterOpReferenceNameValidator extends StandardReferenceNameValidator {
        public int getMaximumAllowedCharacters() {
            return 8;
        }
    }

    public ChildMicroblockReferenceNameField(DataTargetTypeField dataTargetTypeField) {
        super(true);
        this.dataTargetTypeField = dataTargetTypeField;
    }

    public void initialize(String originalValue, PropertiesEditor propertiesEditor) {
        super.initialize(originalValue, propertiesEditor);
        // Undone in cleanup; otherwise the type field would keep this field as an observer.
        dataTargetTypeField.addEditorFieldValueChangeObserver(this);
    }

    public void cleanup() {
        super.cleanup();
        dataTargetTypeField.removeEditorFieldValueChangeObserver(this);
    }

    /**
     * Called when the rule type changes, so a name valid under one type is rechecked against the
     * other's rules.
     */
    public void valueChanged() {
        revalidate();
    }

    public EditorFieldError validate(String value) {
        return validate(value, dataTargetTypeField.getValueOfCurrentChoice());
    }

    /**
     * With a non-INTEROP type, a value such as "a/b" goes whole to the standard content validator,
     * whose symbol characters exclude slash. Under INTEROP, it is checked as path portions.
     */
    public static EditorFieldError validate(String value, RuleType ruleType) {
        if (ruleType == RuleType.INTEROP) {
            return validateAsPotentialInterOpPath(value);
        } else {
            return standardReferenceNameContentValidator.validateReferenceNameContent(value);
        }
    }

    private static EditorFieldError validateAsPotentialInterOpPath(String value) {
        List<String> parts = SiteBuilderUtility.breakPathIntoParts(value, true);

        // An empty part list gets the required error.
        if (parts.isEmpty()) {
            return new BasicEditorFieldError("The child microblock reference name is required");
        }

        boolean isFirstPass = true;
        for (Iterator<String> iterator = parts.iterator(); iterator.hasNext(); ) {
            String singleReferenceName = iterator.next();

            // isFirstPass, and hasNext checked after next(), tell each portion whether it is first
            // and last. The first error is returned; null means every portion passed.
            EditorFieldError error = validateInterOpPathPortion(singleReferenceName, isFirstPass, !iterator.hasNext());
            if (error != null) {
                return error;
            }
            isFirstPass = false;
        }
        return null;
    }

    private static EditorFieldError validateInterOpPathPortion(String singleReferenceName, boolean isFirstPortion, boolean isLastPortion) {
        // An empty portion is classed by position: the only portion means a missing name, a first
        // one a leading slash, a last one a trailing slash, and one in between a double slash. For
        // example, parts ["", "x"] yield the leading-slash error.
        if (!singleReferenceName.isEmpty()) {
            return interOpReferenceNameContentValidator.validateReferenceNameContent(singleReferenceName);
        } else {
            if (isFirstPortion) {
                if (isLastPortion) {
                    return new BasicEditorFieldError("The child microblock reference name is required");
                } else {
                    return new BasicEditorFieldError("Cannot start with a slash. Must start with a microblock reference name.");
                }
            } else {
                if (isLastPortion) {
                    return new BasicEditorFieldError("Cannot end in a slash.");
                } else {
                    return new BasicEditorFieldError("Invalid path. Double slashes are not allowed.");
                }
            }
        }
    }

    /**
     * The allowed characters follow the current rule type, so slash can be typed only while
     * INTEROP is selected.
     */
    public boolean isValidCharacter(char ch) {
        if (RuleType.INTEROP == dataTargetTypeField.getValueOfCurrentChoice()) {
            return validCharacterReferenceInterOpNameValidator.isValidCharacter(ch);
        } else {
            return validCharacterReferenceNameValidator.isValidCharacter(ch);
        }
    }

}
