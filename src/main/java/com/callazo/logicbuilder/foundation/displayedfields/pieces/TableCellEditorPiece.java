/*
 * Places one child editor piece at a row and column of a table, with a justification and a width,
 * where -1 means the preferred width. It builds no UI object itself and returns null, so the cell
 * is described only by its getters and its child. Equivalence is decided by the children, and
 * Justification values map to and from their lower-case text through toString and the static
 * getJustification.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Iterator;
import java.util.List;

public class TableCellEditorPiece implements EditorDefinitionPiece {
    /**
     * Each constant's text is the same as its name, and toString returns that text.
     */
    public enum Justification {    left     ("left"),
	    						center   ("center"),
	    						right    ("right");
    // constructor
    Justification(String text) {
    	this.text = text;
        }
   String text;
   public String toString() {
	   return text;
   }
    }
    private List<EditorDefinitionPiece> subComponents;
    private int row;
    private int column;
    private Justification justification;
    /**
     * -1 stands for the preferred width, as toString shows.
     */
    private int width;


    public TableCellEditorPiece(List<EditorDefinitionPiece> subComponents, int row, int column, Justification justification, int width) {
        this.subComponents = subComponents;
        this.row = row;
        this.column = column;
        this.justification = justification;
        this.width = width;
        // More than one child only prints a warning to standard output, and all children are still
        // kept; the list must not be null, since size() is called on it.
        if (subComponents.size() > 1) {
            System.out.println("TableCellEditorPiece objects only support a single child component! Add them to a row and make the row the single child!");
        }
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        return new TableCellEditorPiece(EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(), deepCopy), row, column, justification, width);
    }

    public List<EditorDefinitionPiece> getChildPieces() {
        return subComponents;
    }

    /**
     * Requires the same class and the same child count, and then every child here must have an
     * equivalent in the other list; forHelp is not passed on.
     */
    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp) {
        if (otherPiece.getClass() != this.getClass()) {
            return false;
        }

        if (otherPiece.getChildPieces().size() != subComponents.size()) {
            return false;
        }

        for (EditorDefinitionPiece subEditorDefinitionPiece : subComponents) {
            if (!hasEquivalent(subEditorDefinitionPiece, otherPiece.getChildPieces())) {
                return false;
            }
        }

        // This serves only as a node - the subcomponent determines equivalence
        return true;
    }

    /**
     * Stops at the first candidate that is equivalent and returns true; an empty list gives false.
     * The candidate is the receiver of isEquivalent, and the check always uses forHelp false. One
     * candidate may match several sought pieces.
     */
    private boolean hasEquivalent(EditorDefinitionPiece soughtEquivalentPiece, List<EditorDefinitionPiece> piecesToSearch) {
        EditorDefinitionPiece matchingPiece = null;
        for (Iterator<EditorDefinitionPiece> iterator = piecesToSearch.iterator(); iterator.hasNext() && matchingPiece == null;) {
            matchingPiece = iterator.next();

            // Note: we're checking equivalence here without concern for which thing is in the help - we just want to see if one is equivalent to the other
            if (!matchingPiece.isEquivalent(soughtEquivalentPiece, false)) {
                matchingPiece = null;
            }
        }

        return (matchingPiece != null);
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    /**
     * Package-private, so only code in this package can move a cell to another row.
     */
    void setRow(int row) {
        this.row = row;
    }

    public int getWidth() {
        return width;
    }

    public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification) {
        // This component doesn't directly produce a ui object.
        return null;
    }

	public Justification getJustification() {
		return justification;
	}

	/**
	 * Matching is exact and case-sensitive: "center" gives center, but "Center", null or any
	 * unknown text falls back to left.
	 */
	public static Justification getJustification(String justificationString) {
		if (Justification.left.toString().equals(justificationString)) {
			return Justification.left;
		}
		if (Justification.center.toString().equals(justificationString)) {
			return Justification.center;
		}
		if (Justification.right.toString().equals(justificationString)) {
			return Justification.right;
		}
		return Justification.left;
	}


	public String toString() {
		 // A cell at (0, 1), centered and 120 wide, prints "Table Cell Editor Piece: (0, 1) center
		 // width: 120" followed by the child list; with width -1 the width part reads " uses
		 // preferred width".
		 return "Table Cell Editor Piece: (" + row + ", " + column + ") " + justification + " " + ((width != -1) ? "width: " + width : " uses preferred width") + " " + subComponents.toString();
	}

}
