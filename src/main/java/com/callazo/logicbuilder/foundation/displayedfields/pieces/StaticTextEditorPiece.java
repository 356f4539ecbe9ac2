/*
 * Holds a fixed text label for an editor: a name key, whether that key is a resource key, a bold
 * flag and a color. It has no children and builds its UI by handing itself to the interaction's
 * createStaticText, so it adds nothing to the displayed-field list.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

public class StaticTextEditorPiece implements EditorDefinitionPiece, NamedPiece {
    private String displayNameKey;
    private boolean isResourceKey;
    private boolean isBold;
    private Color color;

    public StaticTextEditorPiece(String displayNameKey, boolean resourceKey, boolean bold, Color color) {
        this.displayNameKey = displayNameKey;
        isResourceKey = resourceKey;
        isBold = bold;
        this.color = color;
    }

    @Override
    public String toString() {
        // A bold label "title" prints as "title bold"; a plain one prints as "title " with a
        // trailing space.
        return displayNameKey + " " + (isBold ? "bold" : "");
    }

    @Override
    public List<EditorDefinitionPiece> getChildPieces() {
        return Collections.emptyList();
    }

    public String getDisplayNameKey() {
        return displayNameKey;
    }

    public boolean isResourceKey() {
        return isResourceKey;
    }

    public boolean isBold() {
        return isBold;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Every field is passed on as is; there are no children, so deepCopy has no effect.
     */
    public EditorDefinitionPiece copy(boolean deepCopy) {
        return new StaticTextEditorPiece(displayNameKey, isResourceKey, isBold, color);
    }

    /**
     * Compares the resource-key flag, the name key (two nulls match) and the bold flag; the color
     * and forHelp are not considered.
     */
    public boolean isEquivalent(EditorDefinitionPiece obj, boolean forHelp) {
        if (!(obj instanceof StaticTextEditorPiece)) {
            return false;
        }
        StaticTextEditorPiece other = (StaticTextEditorPiece) obj;

        if (isResourceKey != other.isResourceKey) {
            return false;
        }
        if (displayNameKey == null) {
            if (other.displayNameKey != null)
                return false;
        }
        else if (!displayNameKey.equals(other.displayNameKey)) {
            return false;
        }

        if (isBold != other.isBold) {
            return false;
        }

        return true;
    }

    public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction,
                                List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled,
                                EquipmentClassification equipmentClassification) {
        // The lock and design-time arguments are not consulted, so the text is built the same way
        // at all times.
        return interaction.createStaticText(this);
    }
}
