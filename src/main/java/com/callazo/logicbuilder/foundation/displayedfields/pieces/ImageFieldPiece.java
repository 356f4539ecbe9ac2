/*
 * Builds one displayed field for an image-based editor from a single wrapped property piece and a
 * FieldInfo that holds its offset, size and color. buildUIObject asks the child piece for the
 * field and adds it to the shared list. It then has the factory interaction create the UI
 * component and turns editing off when the user is locked out, or when the piece is
 * design-time-only outside design time. copy and isEquivalent work on the FieldInfo and on that
 * one child.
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
import java.util.ArrayList;
import java.util.List;

public class ImageFieldPiece implements EditorDefinitionPiece {
    
    private boolean isDesignTimeEditableOnly;
    private FieldInfo fieldInfo;
    private PropertyDisplayedFieldPiece childPiece;
    /**
     * Holds only the constructor's piece, so the generic child-walking helpers see the same child
     * that buildUIObject uses.
     */
    private List<EditorDefinitionPiece> subComponents = new ArrayList<EditorDefinitionPiece>();
    
    public ImageFieldPiece(PropertyDisplayedFieldPiece piece, FieldInfo info, boolean onlyEditableAtDesignTime) {
        childPiece = piece;
        subComponents.add(piece);
        fieldInfo = info;
        isDesignTimeEditableOnly = onlyEditableAtDesignTime;
    }
    
    public List<EditorDefinitionPiece> getChildPieces() {
        return subComponents; //Always only 1...
    }

    public EditorDefinitionPiece copy(boolean forHelp) {
        // A fresh FieldInfo is built from the same offsets, size and Color reference. The child is
        // copied through its own copy method, whose result must be a PropertyDisplayedFieldPiece
        // for the cast to hold.
        return new ImageFieldPiece(
                (PropertyDisplayedFieldPiece)childPiece.copy(forHelp), 
                new FieldInfo(
                        fieldInfo.xOffSet,
                        fieldInfo.yOffSet,
                        fieldInfo.width,
                        fieldInfo.height,
                        fieldInfo.color
                ),
                isDesignTimeEditableOnly);
    }

    public boolean isEquivalent(EditorDefinitionPiece obj, boolean forHelp) {
        if (!(obj instanceof ImageFieldPiece)) {
            return false;
        }
        final ImageFieldPiece otherPiece = (ImageFieldPiece) obj;
        // Only FieldInfo and the children decide equivalence; the design-time flag is not
        // compared.
        if (!fieldInfo.equals(otherPiece.fieldInfo)) {
            return false;
        }
        return EditorDefinitionPieceUtility.areEquivalentChildrenPresent(this, otherPiece, forHelp);
    }

    public boolean isDesignTimeEditableOnly() {
        return isDesignTimeEditableOnly;
    }

    public Object buildUIObject(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSet, DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser,
            DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification) {
        DisplayedField displayedField = childPiece.getDisplayedField(displayedFieldEditor, valueSet);
        
        // A null field ends the build with a console note, and no UI object is returned.
        if (displayedField == null) {
            System.out.println("Failed to create displayed field.");
            return null;
        }
        
        // The field is added before the component is created, so it stays in the list even if the
        // interaction returns null below.
        allDisplayedFields.add(displayedField);

        DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction = interaction.createDisplayedFieldComponent(childPiece,
                displayedField, valueSet);

        if (displayedFieldUIInteraction == null) {
            return null;
        }
        
        displayedField.setDisplayedFieldUIInteraction(displayedFieldUIInteraction);
        
        // Both checks can only turn editing off, never back on. For example, a design-time-only
        // piece built while isDesignTime() is false ends up non-editable even when the user is not
        // locked.
        if (lockedFromUser.isLockedFromUser()) {
            displayedFieldUIInteraction.setEditable(false);
        }
        
        
        if (this.isDesignTimeEditableOnly() && !designTimeEnabled.isDesignTime()) {
            displayedFieldUIInteraction.setEditable(false);
        }

        return displayedFieldUIInteraction.getActualUIObject();
    }

    public FieldInfo getFieldInfo() {
        return fieldInfo;
    }

    public static class FieldInfo {
        private int xOffSet;
        private int yOffSet;
        private int width;
        private int height;
        private Color color;
        public FieldInfo(int x, int y, int w, int h, Color color) {
            this.xOffSet = x;
            this.yOffSet = y;
            this.width = w;
            this.height = h;
            this.color = color;
        }
        
        public int getXOffSet() {
            return xOffSet;
        }
        
        public int getYOffSet() {
            return yOffSet;
        }
        
        public int getWidth() {
            return width;
        }
        
        public int getHeight() {
            return height;
        }
        
        public Color getColor() {
            return color;
        }
        
        /**
         * Gives red, green and blue joined by commas, for example "255,0,128"; alpha is left out.
         */
        public String getColorAsString() {
            return color.getRed() + "," + color.getGreen() + "," + color.getBlue(); 
        }

        
        public boolean equals(Object obj) {
            if ((obj instanceof FieldInfo)) {
                FieldInfo otherField = (FieldInfo) obj;
                // Color is compared with ==, so two FieldInfo objects holding distinct but equal
                // Color instances are not equal.
                return otherField.xOffSet == xOffSet && otherField.yOffSet == yOffSet && otherField.width == width && otherField.height == height && otherField.color == color;
            }
            return false;
        }
    }
}
