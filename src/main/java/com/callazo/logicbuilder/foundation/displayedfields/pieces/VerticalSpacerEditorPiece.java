/*
 * Stands for a vertical gap in an editor layout. It holds no state and no children, each copy is a
 * fresh instance, and building the UI only asks the interaction for a vertical spacer, ignoring
 * every other build argument.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * EditorDefinitionPiece for a vertical spacing
 */
public class VerticalSpacerEditorPiece implements EditorDefinitionPiece {

    public List getChildPieces() {
        // The shared immutable empty list, so no children can be added through it.
        return Collections.EMPTY_LIST;
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        return new VerticalSpacerEditorPiece();
    }

    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp) {
        // With no state to compare, any two vertical spacers are equivalent, while subclasses
        // never match.
        return otherPiece.getClass() == this.getClass();
    }

    public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification) {
        return interaction.createVerticalSpacer(this);
    }
}
