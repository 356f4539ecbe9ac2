package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.figures.GlyphStyleDisplayedField;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * Represents a displayed field piece which works with displays that adhere to
 * the GlyphStyleEditor interface.  See {@link GlyphStyleEditor}
 */
public class GlyphStyleDisplayedFieldPiece extends AbstractDisplayedFieldPiece 
{
	private String helpID;

	/**
	 * Constructor
	 * @param helpID
	 */
    public GlyphStyleDisplayedFieldPiece(String helpID) 
    {
        this.helpID = helpID;
    }

    @Override
    public DisplayedField getDisplayedField(DisplayedFieldEditor editor, ValueSetIdentifier valueSet)
    {
        // The editor must implement GlyphStyleEditor; any other editor fails here with a
        // ClassCastException.
        return ((GlyphStyleEditor)editor).getGlyphStyleDisplayedField();
    }

    public boolean isDesignTimeEditableOnly() 
    {
        return true;
    }

    public List getChildPieces() 
    {
        // Uses a raw empty list, which cannot be modified, because this piece has no children.
        return Collections.EMPTY_LIST;
    }

    @Override
    public EditorDefinitionPiece copy(boolean forHelp) 
    {
        return new GlyphStyleDisplayedFieldPiece(helpID);
    }

    @Override
    public boolean isEquivalent(EditorDefinitionPiece obj, boolean forHelp) 
    {
        // Matching on the exact class alone means help IDs never affect equivalence.
        return obj.getClass() == this.getClass();
    }

    public String getHelpID() 
    {
        return helpID;
    }

    public void setHelpID(String helpID) 
    {
        this.helpID = helpID;
    }
    
    /**
     * Interface that must be implemented by any component wishing to use this piece
     * when displaying an editor definition.
     */
    public interface GlyphStyleEditor
    {
        public GlyphStyleDisplayedField getGlyphStyleDisplayedField();
    }
}
