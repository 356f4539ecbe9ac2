/*
 * Provides the editor field for the reference-name template of replicated nodes, which must
 * contain a '*' wildcard. On initialize it regenerates a reference name from the node's display
 * name. If that matches the node's current reference name, the field registers as an observer of
 * the display-name field, so each display-name edit rewrites this template. Any later setValue
 * call ends that link. getReplicatedResult fills the wildcards per copy and validates the result,
 * by content only in preview or fully against the original node otherwise.
 */
package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.properties.fields.CoreNodeReferenceNameValidator;
import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameGenerator;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

public class ReplicationReferenceNameField extends AbstractTextEditorField implements EditorField.EditorFieldValueChangeObserver {

    private ReplicationDisplayNameField displayNameField;
    private CoreNode coreNode;

    /**
     * Set in initialize from whether the node's reference name starts with '#', and handed to
     * every ReferenceNameGenerator this field creates.
     */
    private boolean synchronizeUsingGlobalReferenceName;
    /**
     * Checks filled-in names, which no longer contain wildcards.
     */
    private CoreNodeReferenceNameValidator coreNodeReferenceNameValidator = new CoreNodeReferenceNameValidator("Reference Name Template", true);

    /**
     * Keeps the normal reference-name rules but adds '*' to the allowed symbols, so the template
     * itself can be typed and checked.
     */
    private ReferenceNameValidator asteriskAllowingReferenceNameValidator = new ReferenceNameValidator("Reference Name Template", true) {
        @Override
        protected String getValidSymbolCharacters() {
            return super.getValidSymbolCharacters() + "*";
        }
    };

    public ReplicationReferenceNameField(ReplicationDisplayNameField displayNameField, CoreNode coreNode) {
        super(true);
        this.displayNameField = displayNameField;
        this.coreNode = coreNode;
    }

    @Override
    public void initialize(String originalValue, PropertiesEditor propertiesEditor) {
        super.initialize(originalValue, propertiesEditor);
        // charAt(0) requires the node to have a non-empty reference name when initialize runs.
        synchronizeUsingGlobalReferenceName = coreNode.getReferenceName().charAt(0) == '#';
        final String synchronizedReferenceName = generateNewReferenceNameValue(coreNode.getDisplayName());
        // Only follow display name changes while the reference name is still the generated one
        if (synchronizedReferenceName.equals(coreNode.getReferenceName())) {
            displayNameField.addEditorFieldValueChangeObserver(this);
        }
    }

    public EditorFieldError validate(String value) {
        // A missing wildcard is an error here, not the display name's warning, because each copy
        // needs a distinct reference name.
        if (value.indexOf('*') == -1) {
            return new BasicEditorFieldError("A wildcard (*) is required to ensure a unique reference name is created for each replication.");
        } else {
            return asteriskAllowingReferenceNameValidator.validateReferenceNameContent(value);
        }
    }

    public boolean isValidCharacter(char value) {
        return asteriskAllowingReferenceNameValidator.isValidCharacter(value);
    }

    public ValueAndError getReplicatedResult(StartingCharacterFieldValue fieldValue, CoreNode originalCoreNode, boolean isPreview) {
        String finalValue;
        if (fieldValue.isNumericValue().booleanValue()) {
            finalValue = ReplicateNodeService.replaceWildcards(getValue(), fieldValue.getNumericValue().intValue());
        } else {
            // Letters are lower-cased before substitution, so a start of 'B' yields the same
            // reference names as 'b'. The display name keeps the letter's case.
            finalValue = ReplicateNodeService.replaceWildcards(getValue(), Character.toLowerCase(fieldValue.getLetterValue().charValue()));
        }
        EditorFieldError error = null;
        // Preview checks content only; the full check also receives the original node.
        if (isPreview) {
            error = coreNodeReferenceNameValidator.validateReferenceNameContent(finalValue);
        } else {
            error = coreNodeReferenceNameValidator.validateReferenceNameFully(finalValue, originalCoreNode);
        }
        return new ValueAndError(finalValue, error);
    }

    @Override
    public void valueChanged() {
        synchronizeWithDisplayName(displayNameField.getValue());
    }

    private void synchronizeWithDisplayName(final String displayName) {
        setValueInternal(generateNewReferenceNameValue(displayName), false);
    }

    /**
     * Builds a name from the display name with '*' passed to the generator, then passes it with
     * this field's node through SiteBuilderUtility.generateUniqueReferenceName. initialize
     * compares the result with the node's reference name to decide whether to follow display-name
     * edits.
     */
    private String generateNewReferenceNameValue(String displayName) {
        final String newReferenceName = new ReferenceNameGenerator(displayName, synchronizeUsingGlobalReferenceName, "*").generate();
        return SiteBuilderUtility.generateUniqueReferenceName(newReferenceName, coreNode);
    }

    @Override
    public boolean setValue(String newValue) {
        displayNameField.removeEditorFieldValueChangeObserver(this);
        return super.setValue(newValue);
    }
}
