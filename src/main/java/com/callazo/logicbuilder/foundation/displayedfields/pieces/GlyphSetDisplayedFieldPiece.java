/*
 * Describes a leaf piece that shows the glyph set field. It takes the field from an editor cast to
 * GlyphSetEditor, and the inherited buildUIObject wraps the field in a UI component. That
 * component is read-only outside design time, because isDesignTimeEditableOnly returns true.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.figures.GlyphSetDisplayedField;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

public class GlyphSetDisplayedFieldPiece extends AbstractDisplayedFieldPiece
  {
  /**
   * This interface is the only contract the editor must meet for this piece to cast it
   * successfully.
   */
  public interface GlyphSetEditor
    {
    GlyphSetDisplayedField getGlyphSetDisplayedField();
    }
  private String helpID;

  public GlyphSetDisplayedFieldPiece(String helpID)
    {
    this.helpID = helpID;
    }

  public DisplayedField getDisplayedField(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier)
    {
    // Editors lacking this interface cause a ClassCastException, and the value set identifier is
    // ignored.
    return ((GlyphSetEditor) editor).getGlyphSetDisplayedField();
    }

  public List<EditorDefinitionPiece> getChildPieces()
    {
    return Collections.emptyList();
    }

  public EditorDefinitionPiece copy(boolean deepCopy)
    {
    // Without children, a copy needs only the help ID, whatever deepCopy is.
    return new GlyphSetDisplayedFieldPiece(helpID);
    }

  public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp)
    {
    // Equivalence ignores the help ID and forHelp and checks the class only.
    return otherPiece.getClass() == getClass();
    }

  public String getHelpID()
    {
    return helpID;
    }

  public void setHelpID(String helpID)
    {
    this.helpID = helpID;
    }

  public boolean isDesignTimeEditableOnly()
    {
    // Returning true makes AbstractDisplayedFieldPiece.buildUIObject call setEditable(false)
    // whenever design time is off.
    return true;
    }
  }
