/*
 * Supplies the TextDirectionDisplayedField that an editor exposes through the nested TextEditor
 * interface; the piece only reads the field from the editor it is given. It has no children and
 * keeps only a help ID, which copies carry over, and it is always reported as editable at design
 * time only.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.figures.TextDirectionDisplayedField;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * An editor piece for a TextDirectionDisplayedField
 */
public class TextDirectionDisplayedFieldPiece extends AbstractDisplayedFieldPiece {
    private String helpID;

    public TextDirectionDisplayedFieldPiece(String helpID) {
        this.helpID = helpID;
    }

    /**
     * Contract an editor must implement to host this piece; only the field getter is called here.
     */
    public interface TextEditor  {

        public TextDirectionDisplayedField getTextDirectionDisplayedField();
        public void addUndoMemento(Memento undoMemento);

    }

    public DisplayedField getDisplayedField(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier) {
        // An editor lacking TextEditor makes this cast throw ClassCastException, and
        // valueSetIdentifier is ignored.
        return ((TextEditor) displayedFieldEditor).getTextDirectionDisplayedField();
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        return new TextDirectionDisplayedFieldPiece(helpID);
    }

    public List getChildPieces() {
        return Collections.EMPTY_LIST;
    }

    /**
     * Only the runtime class counts, so pieces with different help IDs are equivalent.
     */
    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp) {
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
