package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.figures.GlyphSizeDisplayedField;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * Represents a displayed field piece which works with displays that adhere to
 * the GlyphSizeEditor interface. See {@link GlyphSizeEditor}
 */
public class GlyphSizeDisplayedFieldPiece extends AbstractDisplayedFieldPiece
{
    private String helpID;

    /**
     * Constructor
     * 
     * @param helpID
     */
    public GlyphSizeDisplayedFieldPiece(String helpID)
    {
        this.helpID = helpID;
    }

    public DisplayedField getDisplayedField(DisplayedFieldEditor editor, ValueSetIdentifier valueSet)
    {
        // The editor must implement GlyphSizeEditor; any other editor fails here with a
        // ClassCastException.
        return ((GlyphSizeEditor)editor).getGlyphSizeDisplayedField();
    }
    
    public List<EditorDefinitionPiece> getChildPieces()
    {
        return Collections.emptyList();
    }

    public EditorDefinitionPiece copy(boolean forHelp)
    {
        // The help ID is shared with the copy, and forHelp is ignored since there is no other
        // state to copy.
        return new GlyphSizeDisplayedFieldPiece(helpID);
    }

    public boolean isEquivalent(EditorDefinitionPiece obj, boolean forHelp)
    {
        // Any two instances are equivalent whatever their help IDs, so the help ID never takes
        // part in equivalence.
        return obj.getClass() == this.getClass();
    }

    public String getHelpID()
    {
        return helpID;
    }
    
    /**
     * Interface that must be implemented by any component wishing to use this piece
     * when displaying an editor definition.
     */
    public interface GlyphSizeEditor
    {
        public GlyphSizeDisplayedField getGlyphSizeDisplayedField();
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
