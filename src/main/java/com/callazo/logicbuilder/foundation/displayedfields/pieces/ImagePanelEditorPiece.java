/*
 * Describes a titled panel that groups child editor pieces and carries a background color.
 * Building the UI is handed entirely to the factory interaction's createImagePanel, which receives
 * this piece and the same build context, so the children are built through that call rather than
 * here. copy deep-copies the children and keeps the title key and color.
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
import java.util.List;

/**
 * Represents a piece which is build into a panel with a title
 */
public class ImagePanelEditorPiece implements EditorDefinitionPiece, NamedPiece {
    private String displayNameKey;
	private Color backgroundColor;
    /**
     * The caller's list is kept as passed, and getChildPieces returns that same list.
     */
    private List<EditorDefinitionPiece> subComponents;

	/**
	 * Constructor
	 * @param displayNameKey A String key which represents the title of the panel
	 * @param subComponents  Any contained EditorDefinitionPieces which comprise the contents of the panel
	 */
    public ImagePanelEditorPiece(String displayNameKey, List<EditorDefinitionPiece> subComponents,
    		Color backgroundColor) {
        this.displayNameKey = displayNameKey;
        this.subComponents = subComponents;
		this.backgroundColor = backgroundColor;
    }

    public String getDisplayNameKey() {
        return displayNameKey;
    }
    
    public Color getBackgroundColor()
	{
		return backgroundColor;
	}
    
    public List<EditorDefinitionPiece> getChildPieces() {
        return subComponents;
    }

    
    public EditorDefinitionPiece copy(boolean forHelp) {
        // Children go through the shared copy utility with the same forHelp flag, while the Color
        // reference is shared with the copy.
        return new ImagePanelEditorPiece(displayNameKey, 
        		EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(), forHelp) , backgroundColor);
    }

    
    
    public boolean isEquivalent(EditorDefinitionPiece obj, boolean forHelp) {
        if (!(obj instanceof ImagePanelEditorPiece)) {
            return false;
        }
        final ImagePanelEditorPiece otherPiece = (ImagePanelEditorPiece) obj;
        // Null-safe comparison of the title key: two nulls match, one null does not. The
        // background color is not compared.
        if (displayNameKey == null) {
            if (otherPiece.displayNameKey != null) {
                return false;
            }
        }
        else if (!displayNameKey.equals(otherPiece.displayNameKey)) {
            return false;
        }
        return EditorDefinitionPieceUtility.areEquivalentChildrenPresent(this, otherPiece, forHelp);
    }

    
    public Object buildUIObject(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSet, DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser,
            DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification) {
        // equipmentClassification is not passed on to createImagePanel.
        return interaction.createImagePanel(displayedFieldEditor, this, valueSet, interaction, allDisplayedFields, lockedFromUser, designTimeEnabled);
    }
}
