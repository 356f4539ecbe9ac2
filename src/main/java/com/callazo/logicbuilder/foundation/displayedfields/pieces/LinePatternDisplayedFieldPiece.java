package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.figures.LinePatternDisplayedField;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * Represents a displayed field piece which works with displays that adhere to
 * the LinePatternEditor interface. @see LinePatternEditor
 */
public class LinePatternDisplayedFieldPiece extends AbstractDisplayedFieldPiece
{
    private String helpID;

    /**
     * Constructor
     *
     * @param helpID
     */
    public LinePatternDisplayedFieldPiece(String helpID)
    {
        this.helpID = helpID;
    }

    @Override
    public DisplayedField getDisplayedField(DisplayedFieldEditor editor, ValueSetIdentifier valueSet)
    {
        // The editor must implement LinePatternEditor; any other editor fails here with a
        // ClassCastException.
        return ((LinePatternEditor)editor).getLinePatternDisplayedField();
    }

    public EditorDefinitionPiece copy(boolean forHelp)
    {
        // Only the help ID is carried into the copy, and forHelp has no effect.
        return new LinePatternDisplayedFieldPiece(helpID);
    }

    public String getHelpID()
    {
        return helpID;
    }

    public List<EditorDefinitionPiece> getChildPieces()
    {
        return Collections.emptyList();
    }

    public boolean isEquivalent(EditorDefinitionPiece obj, boolean forHelp)
    {
        // Any two instances are equivalent, whatever their help IDs.
        return obj.getClass() == this.getClass();
    }

    /**
     * Interface that must be implemented by any component wishing to use this piece when displaying an editor
     * definition.
     */
    public interface LinePatternEditor
    {
        /**
         * @return A LinePatternDisplayedField which represents a line pattern
         */
        public LinePatternDisplayedField getLinePatternDisplayedField();

        /**
         * Adds an undo step to the panel which the LinePatternEditor triggers the display of.
         *
         * @param memento
         */
        public void addUndoMemento(Memento memento);
    }

    public boolean isDesignTimeEditableOnly()
    {
        // This piece is always editable at design time only.
        return true;
    }

    public void setHelpID(String helpID)
    {
        this.helpID = helpID;
    }
}
