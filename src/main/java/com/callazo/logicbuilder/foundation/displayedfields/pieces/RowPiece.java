/*
 * Groups child editor pieces into one row that is shown only while its condition holds, with the
 * always-shown condition as the default. buildUIObject resolves the owning editor and tests
 * visibility with a payload built from that editor's evaluator, the value set and the equipment
 * classification. If the row is shown, the children's UI objects are built by
 * DisplayedFieldFactory and passed to the interaction's createRow. Copies duplicate the child list
 * through EditorDefinitionPieceUtility, take a copy of the condition and can drop the row's name
 * key.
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

import java.util.ArrayList;
import java.util.List;

    /**
     * A row is a collection of editor components that are shown together in a single row.
     * <p/>
     * RowPiece may have zero or more subcomponents.
     */
public class RowPiece implements EditorDefinitionPiece, ConditionallyShownPiece, NamedPiece {
    private String displayNameKey;
    /**
     * The list constructor stores this as given, and getChildPieces returns this same list, so
     * changes made through either one reach the row.
     */
    private List<EditorDefinitionPiece> subComponents;
    private ConditionallyShownInfo conditionallyShownInfo = AlwaysShownCondition.ALWAYS_SHOWN_CONDITION;

    public RowPiece(String displayNameKey, EditorDefinitionPiece subComponent) {
        this.displayNameKey = displayNameKey;
        // A fresh ArrayList, so a single-child row owns its list and more children can be added to
        // it later.
        subComponents = new ArrayList<EditorDefinitionPiece>();
        subComponents.add(subComponent);
    }

    public RowPiece(String displayNameKey, List<EditorDefinitionPiece> subComponents) {
        this.displayNameKey = displayNameKey;
        // The caller's list is kept, not copied.
        this.subComponents = subComponents;
    }

    @Override
    public List<EditorDefinitionPiece> getChildPieces() {
        return subComponents;
    }

    public String getDisplayNameKey() {
        return displayNameKey;
    }

    public ConditionallyShownInfo getConditionallyShownInfo() {
        return conditionallyShownInfo;
    }

    public void setConditionallyShownInfo(ConditionallyShownInfo conditionallyShownInfo) {
        this.conditionallyShownInfo = conditionallyShownInfo;
    }

    /**
     * Keeps the display name key; same as copy(deepCopy, true).
     */
    public EditorDefinitionPiece copy(boolean deepCopy) {
        return copy(deepCopy, true);
    }

    /**
     * Create a copy of this RowPiece, optionally without the row's display name key.
     *
     * @param deepCopy whether the child pieces are copied deeply
     * @param keepOriginalName true will keep the rows name
     * @return the copied row
     */
    public EditorDefinitionPiece copy(boolean deepCopy, boolean keepOriginalName) {
        String nameKey = null;
        if (keepOriginalName) {
            nameKey = displayNameKey;
        }
        // With keepOriginalName false the copy has a null name key, which makes it equivalent only
        // to other unnamed rows.
        RowPiece rowPiece = new RowPiece(nameKey, EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(), deepCopy));
        // The copy gets its own condition object instead of sharing this row's.
        rowPiece.setConditionallyShownInfo(conditionallyShownInfo.copy());
        return rowPiece;
    }

    public boolean isEquivalent(EditorDefinitionPiece obj, boolean forHelp) {
        if (!(obj instanceof RowPiece)) {
            return false;
        }
        RowPiece otherRow = (RowPiece) obj;

        // Null-safe name comparison: two null keys match, but a null key and a non-null key do
        // not. The children are compared only when the names match.
        if (displayNameKey == null) {
            if (otherRow.displayNameKey != null)
                return false;
        }
        else if (!displayNameKey.equals(otherRow.displayNameKey)) {
            return false;
        }

        return EditorDefinitionPieceUtility.areEquivalentChildrenPresent(this, otherRow, forHelp);
    }

    public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction,
                                List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled,
                                EquipmentClassification equipmentClassification) {

        DisplayedFieldEditor trueEditor = editor.getTrueEditor(this);
        ConditionalPayload payload =
                new ConditionalPayload(trueEditor.getEvaluator(), valueSetIdentifier, equipmentClassification);
        // A hidden row returns null before any child is built, so none of its descendants'
        // displayed fields are added to allDisplayedFields.
        if (!trueEditor.isShown(this, payload)) {
            return null;
        }

        // The original editor, not trueEditor, is passed on to the children.
        List childObjects = DisplayedFieldFactory.createChildUIObjects(editor, this, valueSetIdentifier, interaction, allDisplayedFields, lockedFromUser, designTimeEnabled, equipmentClassification);
        return interaction.createRow(this, childObjects);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("RowPiece ");
        if (displayNameKey != null) {
            buffer.append(" '").append(displayNameKey).append('\'');
        }
        // Only a condition other than the shared always-shown instance is flagged.
        if (conditionallyShownInfo != null && conditionallyShownInfo != AlwaysShownCondition.ALWAYS_SHOWN_CONDITION) {
            buffer.append(" [conditionally shown]");
        }
        // For a row named "main" with one child this gives "RowPiece  'main' Only child: " plus
        // the child's text; with three children it ends " 3 children", and an empty row gets no
        // child part.
        if (!subComponents.isEmpty()) {
            if (subComponents.size() == 1) {
                buffer.append(" Only child: ").append(subComponents.get(0));
            } else {
                buffer.append(" ").append(subComponents.size()).append(" children");
            }
        }

        return buffer.toString();
    }
}
