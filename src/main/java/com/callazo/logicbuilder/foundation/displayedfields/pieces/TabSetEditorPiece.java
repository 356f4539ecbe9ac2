/*
 * Holds a set of tabs. It builds each child's UI object through DisplayedFieldFactory and passes
 * both those objects and the child pieces to the interaction's createTabbedPaneSet. One
 * constructor takes a whole list and the other wraps a single TabContentsPiece.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

public class TabSetEditorPiece implements EditorDefinitionPiece {
    private List<EditorDefinitionPiece> subComponents;

    public TabSetEditorPiece(List<EditorDefinitionPiece> subComponents) {
        // The caller's list is stored as is and shared through getChildPieces.
        this.subComponents = subComponents;
    }

    public TabSetEditorPiece(TabContentsPiece tabContentsPiece) {
        // A fresh list, so more tabs can be added to a set made from one tab.
        this.subComponents = new ArrayList<EditorDefinitionPiece>();
        this.subComponents.add(tabContentsPiece);
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        return new TabSetEditorPiece(EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(), deepCopy));
    }

    public List<EditorDefinitionPiece> getChildPieces() {
        return subComponents;
    }

    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp) {
        // For two TabSetEditorPieces to be equivalent only the type matters.
        // The others are children.
        return otherPiece.getClass() == this.getClass();
    }

    /**
     * No visibility test is made here; any hiding happens in each child's own buildUIObject.
     */
    public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction,
                                List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification) {
        List kids = DisplayedFieldFactory.createChildUIObjects(editor, this, valueSetIdentifier, interaction, allDisplayedFields, lockedFromUser, designTimeEnabled, equipmentClassification);
        return interaction.createTabbedPaneSet(kids, getChildPieces());
    }
}
