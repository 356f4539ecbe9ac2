/*
 * Describes a leaf piece that shows the background colour field. getDisplayedField takes that
 * field from the editor, and the inherited buildUIObject registers it and wraps it in a UI
 * component. Because isDesignTimeEditableOnly returns true, that component is made read-only
 * outside design time.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.figures.BackgroundColorDisplayedField;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

public class BackgroundColorDisplayedFieldPiece extends AbstractDisplayedFieldPiece
  {
  /**
   * Any editor used with this piece must implement this interface, because getDisplayedField casts
   * the editor to it.
   */
  public interface BackgroundColorEditor
    {
    BackgroundColorDisplayedField getBackgroundColorDisplayedField();
    void addUndoMemento(Memento undoMemento);
    }
  private String helpID;

  public BackgroundColorDisplayedFieldPiece(String helpID)
    {
    this.helpID = helpID;
    }

  public DisplayedField getDisplayedField(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier)
    {
    // The cast throws ClassCastException if the editor returned by getTrueEditor does not
    // implement BackgroundColorEditor, and valueSetIdentifier is ignored.
    return ((BackgroundColorEditor) editor).getBackgroundColorDisplayedField();
    }

  public EditorDefinitionPiece copy(boolean deepCopy)
    {
    // deepCopy changes nothing because the piece has no children, so the copy only carries the
    // help ID.
    return new BackgroundColorDisplayedFieldPiece(helpID);
    }

  public List<EditorDefinitionPiece> getChildPieces()
    {
    return Collections.emptyList();
    }



  public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp)
    {
    // Equivalence compares the exact class only, so forHelp and the help ID play no part, and a
    // null otherPiece throws.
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
