/*
 * Reads the TransparentBackgroundDisplayedField from an editor that implements the nested
 * TransparentBackgroundColorEditor interface. The piece has no children and holds only a help ID,
 * which copies keep whatever deepCopy says, and it is always reported as design-time editable
 * only.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.figures.TransparentBackgroundDisplayedField;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * An editor piece for a TransparentBackgroundDisplayedField.
 */
public class TransparentBackgroundColorDisplayedFieldPiece extends AbstractDisplayedFieldPiece {

    private String helpID;

    public TransparentBackgroundColorDisplayedFieldPiece(String helpID) {
        this.helpID = helpID;
    }

    /**
     * Contract the hosting editor must meet; of its two methods, only the field getter is called
     * here.
     */
    public interface TransparentBackgroundColorEditor {

        public TransparentBackgroundDisplayedField getTransparentBackgroundDisplayedField();

        public void addUndoMemento(Memento undoMemento);
    }

    public DisplayedField getDisplayedField(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier) {
        // Passing an editor without this interface throws ClassCastException, and the value set
        // identifier is not used.
        return ((TransparentBackgroundColorEditor) displayedFieldEditor).getTransparentBackgroundDisplayedField();
    }

    public String getHelpID() {
        return helpID;
    }

    public void setHelpID(String helpID) {
        this.helpID = helpID;
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        return new TransparentBackgroundColorDisplayedFieldPiece(helpID);
    }

    public List<EditorDefinitionPiece> getChildPieces() {
        // A typed, immutable empty list, so callers cannot attach children to this piece.
        return Collections.emptyList();
    }

    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp) {
        // Equivalence ignores the help ID and checks only the exact class.
        return otherPiece.getClass() == this.getClass();
    }

    public boolean isDesignTimeEditableOnly() {
        return true;
    }
}
