/*
 * Groups child pieces under a titled border named by a display-name key. Building the UI first
 * builds all children through the factory's shared helper, then wraps the results in the
 * interaction's titled border. Two borders are equivalent when they have the same key and
 * equivalent children.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/**
 * EditorDefinitionPiece for a titled border
 */
public class TitledBorderEditorPiece implements EditorDefinitionPiece, NamedPiece {
    private String displayNameKey;
    /**
     * Held by reference, so addChild and getChildPieces act on the list passed to the constructor,
     * which must be modifiable for addChild to work.
     */
    private List<EditorDefinitionPiece> subComponents;


    public TitledBorderEditorPiece(String displayNameKey, List<EditorDefinitionPiece> subComponents) {
        this.displayNameKey = displayNameKey;
        this.subComponents = subComponents;
    }

    public List<EditorDefinitionPiece> getChildPieces() {
        return subComponents;
    }

    public String getDisplayNameKey() {
        return displayNameKey;
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        // The key is shared as is, while the children are copied by the utility according to
        // deepCopy.
        return new TitledBorderEditorPiece(displayNameKey, EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(), deepCopy));
    }

    public boolean isEquivalent(EditorDefinitionPiece obj, boolean forHelp) {
        // instanceof also accepts subclasses and gives false for null.
        if (!(obj instanceof TitledBorderEditorPiece)) {
            return false;
        }
        TitledBorderEditorPiece otherPiece = (TitledBorderEditorPiece) obj;
        // The keys are compared null-safely: null matches only null, and null against "x" is
        // false. Children are compared only after the keys match.
        if (displayNameKey == null) {
            if (otherPiece.displayNameKey != null) {
                return false;
            }
        } else if (!displayNameKey.equals(otherPiece.displayNameKey)) {
            return false;
        }

        return EditorDefinitionPieceUtility.areEquivalentChildrenPresent(this, otherPiece, forHelp);
    }

    public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification) {
        // Children are built before the border, so the border receives finished child UI objects.
        List childObjects = DisplayedFieldFactory.createChildUIObjects(editor, this, valueSetIdentifier, interaction, allDisplayedFields, lockedFromUser, designTimeEnabled, equipmentClassification);
        return interaction.createTitledBorder(this, childObjects);
    }

    public void addChild(EditorDefinitionPiece newChild) {
        subComponents.add(newChild);
    }

}
