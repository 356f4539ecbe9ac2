/*
 * Validates displayed-field pieces during microblock validation instead of building UI, since both
 * creation callbacks only check the piece and return null. Pieces that are property fields have
 * their property path checked against the microblock definition editor and are handed to the
 * external name validator. The error level starts at NONE and the first invalid path raises it to
 * FATAL. Nothing lowers it again, so after the factory has run, getErrorLevel tells whether any
 * path failed.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.displayedfields.GroupedDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RadioButtonPiece;
import com.callazo.logicbuilder.foundation.interfaces.ExternalNamedPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldPieceInterface;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname.ExternalNameValidator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Interaction used to perform microblock validation.
 */
class ValidationDisplayedFieldFactoryInteraction extends DisplayedFieldFactoryInteractionAdapter {
    private ErrorLevel errorLevel = ErrorLevel.NONE;
    private MicroblockDefinitionEditor microblockDefinitionEditor;
    private ExternalNameValidator externalNameValidator;

    public ValidationDisplayedFieldFactoryInteraction(MicroblockDefinitionEditor microblockDefinitionEditor, ExternalNameValidator externalNameValidator) {
        this.microblockDefinitionEditor = microblockDefinitionEditor;
        this.externalNameValidator = externalNameValidator;
    }

    @Override
    public DisplayedField.DisplayedFieldUIInteraction createDisplayedFieldComponent(DisplayedFieldPiece interaction, DisplayedField parent, ValueSetIdentifier valueSetIdentifier) {
        // Returning null means no UI component is created for the piece; only the validation side
        // effects matter.
        validateDisplayedFieldPiece(interaction);
        return null;
    }

    @Override
    public DisplayedField.DisplayedFieldUIInteraction createRadioButton(RadioButtonPiece radio, GroupedDisplayedField parent, List radioButtonGroupUIInteractions, boolean enabledState) {
        validateDisplayedFieldPiece(radio);
        return null;
    }

    private void validateDisplayedFieldPiece(DisplayedFieldPiece interaction) {
        // Pieces that are not property fields carry no path, so they are neither checked nor
        // passed on. The cast below requires property pieces to also implement ExternalNamedPiece.
        if (interaction instanceof PropertyDisplayedFieldPieceInterface) {
            PropertyDisplayedFieldPieceInterface propertyDisplayedField = (PropertyDisplayedFieldPieceInterface)interaction;
            Path path = propertyDisplayedField.getPropertyPath();
            if (! microblockDefinitionEditor.isValidPath(path)) {
                errorLevel = ErrorLevel.FATAL;
            }
            // This runs for valid and invalid paths alike, so the external name validator sees
            // every property piece.
            externalNameValidator.addPiece((ExternalNamedPiece)interaction);
        }

    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    /**
     * Equality and hash code are built by reflection over the three fields, so the hash code
     * changes once errorLevel becomes FATAL.
     */
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }


    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
