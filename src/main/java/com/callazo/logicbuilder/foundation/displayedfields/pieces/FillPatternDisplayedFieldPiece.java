/*
 * Describes a leaf piece that shows the fill pattern field taken from the editor. The inherited
 * buildUIObject registers the field and creates its UI component. Because isDesignTimeEditableOnly
 * returns true, that component becomes read-only outside design time.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.figures.FillPatternDisplayedField;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

public class FillPatternDisplayedFieldPiece extends AbstractDisplayedFieldPiece
  {
  /**
   * Editors used with this piece must implement this interface, or the cast in getDisplayedField
   * fails.
   */
  public interface FillPatternEditor
    {
    FillPatternDisplayedField getFillPatternDisplayedField();
    void addUndoMemento(Memento undoMemento);
    }
  private String helpID;

  public FillPatternDisplayedFieldPiece(String helpID)
    {
    this.helpID = helpID;
    }

  public DisplayedField getDisplayedField(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier)
    {
    // The cast throws ClassCastException for other editors, and the value set identifier is not
    // used.
    return ((FillPatternEditor)editor).getFillPatternDisplayedField();
    }

  public EditorDefinitionPiece copy(boolean deepCopy)
    {
    // No children exist, so the deep and shallow copies are the same and only the help ID is
    // copied.
    return new FillPatternDisplayedFieldPiece(helpID);
    }

  public List<EditorDefinitionPiece> getChildPieces()
    {
    return Collections.emptyList();
    }



  public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp)
    {
    // Equivalence uses the class alone, so the help ID and forHelp are ignored.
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
    return true;
    }
  }
