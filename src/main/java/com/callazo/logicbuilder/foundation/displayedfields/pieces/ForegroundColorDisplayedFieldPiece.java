/*
 * Describes a leaf piece that shows the foreground colour field supplied by the editor. The
 * inherited buildUIObject adds the field to the shared list, creates its UI component, and
 * disables editing when the user is locked out. Editing is also disabled outside design time,
 * because isDesignTimeEditableOnly returns true.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.figures.ForegroundColorDisplayedField;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

public class ForegroundColorDisplayedFieldPiece extends AbstractDisplayedFieldPiece
  {
  /**
   * getDisplayedField relies on the editor implementing this interface.
   */
  public interface ForegroundColorEditor
    {
    ForegroundColorDisplayedField getForegroundColorDisplayedField();
    void addUndoMemento(Memento undoMemento);
    }
  private String helpID;

  public ForegroundColorDisplayedFieldPiece(String helpID)
    {
    this.helpID = helpID;
    }

  public DisplayedField getDisplayedField(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier)
    {
    // Throws ClassCastException when the editor from getTrueEditor lacks ForegroundColorEditor,
    // and valueSetIdentifier is unused.
    return ((ForegroundColorEditor)editor).getForegroundColorDisplayedField();
    }

  public EditorDefinitionPiece copy(boolean deepCopy)
    {
    // The copy keeps the help ID, and deepCopy is irrelevant because there are no children.
    return new ForegroundColorDisplayedFieldPiece(helpID);
    }

  public List<EditorDefinitionPiece> getChildPieces()
    {
    return Collections.emptyList();
    }



  public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp)
    {
    // Only exact class equality counts, so subclasses are never equivalent, and a null otherPiece
    // throws.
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
