/*
 * Describes a leaf editor piece for a microblock's reference name, with the fixed external name
 * "Reference Name". When the UI is built, it creates a MicroblockReferenceNameDisplayedField
 * through getDisplayedField and adds it to the shared displayed-field list. It then asks the
 * interaction for a UI component and makes that component read-only when the user is locked out or
 * the editor is not at design time. The help ID is the only mutable state, and copies carry it
 * over.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.MicroblockReferenceNameDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.ExternalNamedPiece;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

public class ReferenceNameEditorPiece implements DisplayedFieldPiece, ExternalNamedPiece {

    private String helpID;

    public ReferenceNameEditorPiece(String helpID) {
        this.helpID = helpID;
    }

    /**
     * Has no children, so copy ignores deepCopy and tree walks stop at this piece.
     */
    @Override
    public List<EditorDefinitionPiece> getChildPieces() {
        return Collections.emptyList();
    }

    @Override
    public EditorDefinitionPiece copy(boolean deepCopy) {
        return new ReferenceNameEditorPiece(helpID);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    /**
     * Any two instances are equivalent, whatever their help IDs or the forHelp flag.
     */
    @Override
    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp) {
        return otherPiece.getClass() == getClass();
    }

    /**
     * The editor must be a MicroblockDisplayedFieldEditor or the cast throws ClassCastException;
     * the value set identifier is not used.
     */
    @Override
    public DisplayedField getDisplayedField(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier) {
        return new MicroblockReferenceNameDisplayedField((MicroblockDisplayedFieldEditor)editor, this);
    }

    @Override
    public String getHelpID() {
        return helpID;
    }

    @Override
    public void setHelpID(String helpID) {
        this.helpID = helpID;
    }

    @Override
    public boolean isDesignTimeEditableOnly() {
        return true;
    }

    @Override
    public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields,
                  LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification) {
        // Build the displayed field against the editor that actually owns this piece.
        DisplayedFieldEditor trueEditor = editor.getTrueEditor(this);
        MicroblockReferenceNameDisplayedField referenceNameDisplayedField = (MicroblockReferenceNameDisplayedField) getDisplayedField(trueEditor,valueSetIdentifier);
        // The field is added before its component is created, so it stays in the list even when
        // the method returns null just below.
        allDisplayedFields.add(referenceNameDisplayedField);
        DisplayedField.DisplayedFieldUIInteraction displayedFieldComponent = interaction.createDisplayedFieldComponent(this, referenceNameDisplayedField, valueSetIdentifier);
        if ( displayedFieldComponent == null ) {
            return null;
        }
        // Either check can turn editing off and neither turns it back on; since
        // isDesignTimeEditableOnly always returns true, the field is editable only at design time
        // and only when not locked.
        if ( lockedFromUser.isLockedFromUser()) {
            displayedFieldComponent.setEditable(false);
        }
        if ( isDesignTimeEditableOnly() && !designTimeEnabled.isDesignTime()) {
            displayedFieldComponent.setEditable(false);
        }
        // Links the field back to the component that shows it, after the editable state has been
        // settled.
        referenceNameDisplayedField.setDisplayedFieldUIInteraction(displayedFieldComponent);

        return displayedFieldComponent.getActualUIObject();
    }

    @Override
    public String getExternalName() {
        return "Reference Name";
    }

    @Override
    public void setExternalName(String externalName) {
        // The external name is fixed.
    }

    /**
     * No property path is given for this piece.
     */
    @Override
    public Path getPropertyPath() {
        return null;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }
}
