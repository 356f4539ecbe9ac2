/*
 * Reads the TextDisplayedField from an editor that implements the nested TextEditor interface. The
 * piece has no children and no state but a help ID, which each copy keeps regardless of deepCopy,
 * and it always reports itself as editable at design time only.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.figures.TextDisplayedField;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * An editor piece for a TextDisplayedField
 */
public class TextDisplayedFieldPiece extends AbstractDisplayedFieldPiece {
    private String helpID;

    public TextDisplayedFieldPiece(String helpID) {
        this.helpID = helpID;
    }

    /**
     * An editor hosting this piece must implement this; only the field getter is used here.
     */
    public interface TextEditor  {

        public TextDisplayedField getTextDisplayedField();
        public void addUndoMemento(Memento undoMemento);

    }

    public DisplayedField getDisplayedField(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier) {
        // The cast throws ClassCastException for any other editor, and the value set identifier
        // plays no part.
        return ((TextEditor) displayedFieldEditor).getTextDisplayedField();
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        return new TextDisplayedFieldPiece(helpID);
    }

    public List getChildPieces() {
        return Collections.EMPTY_LIST;
    }

    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp) {
        // Help IDs are not compared, only the runtime class.
        return otherPiece.getClass() == this.getClass();
    }

    public String getHelpID() {
        return helpID;
    }

    public void setHelpID(String helpID) {
        this.helpID = helpID;
    }

    public boolean isDesignTimeEditableOnly() {
        return true;
    }

}
