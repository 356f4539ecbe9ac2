/*
 * Holds the pieces shown in one tab, with a name key, a flag for hiding the scroll pane and a
 * visibility condition that defaults to always shown. buildUIObject checks the condition against
 * the owning editor using a payload of that editor's evaluator, the value set and the equipment
 * classification. When the tab is shown, it builds the children's UI objects through
 * DisplayedFieldFactory and wraps them with the interaction's createSingleTabbedPane. Copies keep
 * the name and flag, duplicate the children through EditorDefinitionPieceUtility and take a copy
 * of the condition.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.ConditionallyShownPiece;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.AlwaysShownCondition;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionalPayload;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/**
 * A TabContentsPiece is the set of editor definition pieces that are shown in a single tab of a
 * tab set.
 *
 */
public class TabContentsPiece implements EditorDefinitionPiece, ConditionallyShownPiece {
    private String displayNameKey;
    /**
     * The list is stored and returned by getChildPieces as given, not copied.
     */
    private List<EditorDefinitionPiece> subComponents;
    private boolean hideScrollPane;
    private ConditionallyShownInfo conditionallyShownInfo = AlwaysShownCondition.ALWAYS_SHOWN_CONDITION;

    public TabContentsPiece(String displayNameKey, List<EditorDefinitionPiece> subComponents, boolean hideScrollPane) {
        this.displayNameKey = displayNameKey;
        this.subComponents = subComponents;
        this.hideScrollPane = hideScrollPane;
    }

    public ConditionallyShownInfo getConditionallyShownInfo() {
        return conditionallyShownInfo;
    }

    public void setConditionallyShownInfo(ConditionallyShownInfo conditionallyShownInfo) {
        this.conditionallyShownInfo = conditionallyShownInfo;
    }

    @Override
    public List<EditorDefinitionPiece> getChildPieces() {
        return subComponents;
    }

    public String getDisplayNameKey() {
        return displayNameKey;
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        TabContentsPiece piece = new TabContentsPiece(displayNameKey, EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(), deepCopy),
                hideScrollPane);
        // The copy gets its own condition object rather than sharing this one.
        piece.setConditionallyShownInfo(conditionallyShownInfo.copy());
        return piece;
    }

    /**
     * Equivalence depends on the name key alone: two tabs with the same key, or two unnamed tabs,
     * match even when their children, scroll flag or condition differ; forHelp is ignored.
     */
    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp) {
        if (!(otherPiece instanceof TabContentsPiece)) {
            return false;
        }
        TabContentsPiece other = (TabContentsPiece) otherPiece;

        if (displayNameKey == null) {
            return other.displayNameKey == null;
        }

        return displayNameKey.equals(other.displayNameKey);
    }

    public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction,
                                List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled,
                                EquipmentClassification equipmentClassification) {
        DisplayedFieldEditor trueEditor = editor.getTrueEditor(this);
        ConditionalPayload payload =
                new ConditionalPayload(trueEditor.getEvaluator(), valueSetIdentifier, equipmentClassification);
        // A hidden tab yields null and its children are never built, so their displayed fields are
        // not registered.
        if (!trueEditor.isShown(this, payload)) {
            return null;
        }
        
        // The children are built with the original editor, not trueEditor.
        List kids = DisplayedFieldFactory.createChildUIObjects(editor, this, valueSetIdentifier, interaction,
                allDisplayedFields, lockedFromUser, designTimeEnabled, equipmentClassification);
        return interaction.createSingleTabbedPane(this, kids);
    }

    @Override
    public String toString() {
        String name = displayNameKey;
        if (name == null) {
            name = "[no name]";
        }
        // A tab "General" with two children prints as "Tab:  'General'  children: 2"; an unnamed
        // tab shows "[no name]".
        return "Tab:  '" + name + "'  children: " + subComponents.size();
    }

    /**
     * Set only by the constructor; copies carry the same value.
     */
    public boolean hideScrollPane() {
        return hideScrollPane;
    }
}
