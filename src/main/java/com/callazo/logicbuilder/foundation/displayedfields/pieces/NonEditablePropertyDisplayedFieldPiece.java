/*
 * Wraps an existing property piece so that the field it produces cannot be changed from the UI.
 * The constructor takes over all of the source piece's settings. createKnownDisplayedField returns
 * a nested field type that forces its UI component to non-editable when attached and ignores
 * values written through setValue.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldPieceInterface;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

/**
 *
 * An extension of PropertyDisplayedFieldPiece which is meant to be non-editable.
 */
public class NonEditablePropertyDisplayedFieldPiece extends PropertyDisplayedFieldPiece
{
    public NonEditablePropertyDisplayedFieldPiece(PropertyDisplayedFieldPiece piece)
    {
        // Every setting is copied from the given piece, including its custom displayed field
        // class, so only the type of field produced differs.
        super(piece.propertyPath, piece.getEditorType(), piece.editorHint, piece.helpID, piece.isDesignTimeEditableOnly,
              piece.isValueSetOverridable, piece.isReadOnlyMarkable, piece.overriddenRule,
              piece.overrideRuleEditorType, piece.getCustomDisplayedFieldClass(), piece.externalName);
    }

    protected DisplayedField createKnownDisplayedField(PropertyDisplayedFieldEditor propertyDisplayedFieldEditor,
            PropertyInfo propertyInfo)
    {
        // This piece is passed twice: once so the field can report it from getDisplayedFieldPiece,
        // and once as the generic piece argument that the superclass keeps.
        return new NonEditableDisplayedField(this, propertyDisplayedFieldEditor, propertyInfo, propertyPath,
                editorType, editorHint, this, determineRule(propertyInfo));
    }

    private static class NonEditableDisplayedField extends PropertyDisplayedField
    {
        private final NonEditablePropertyDisplayedFieldPiece piece;

        public NonEditableDisplayedField(NonEditablePropertyDisplayedFieldPiece piece,
                PropertyDisplayedFieldEditor displayedFieldEditor, PropertyInfo propertyInfo,
                Path propertyPath, EditorType editorType, Object editorHint, PropertyDisplayedFieldPieceInterface displayedFieldPiece,
                DisplayedFieldRule rule)
        {
            super(displayedFieldEditor, propertyInfo, propertyPath, editorType, editorHint, displayedFieldPiece, rule);
            this.piece = piece;
        }

        public void setDisplayedFieldUIInteraction(DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction)
        {
            // The super call runs first and editing is switched off afterwards, so the interaction
            // is read-only whatever the superclass set.
            super.setDisplayedFieldUIInteraction(displayedFieldUIInteraction);
            displayedFieldUIInteraction.setEditable(false);
        }

        @Override
        public DisplayedFieldError setValue(String text)
        {
            // Drops the text without storing it and reports no error, so a write through this
            // field looks successful.
            return null;
        }

        @Override
        public DisplayedFieldPiece getDisplayedFieldPiece()
        {
            return piece;
        }
    }
}
