/*
 * Marks pieces that show one DisplayedField which supports help and design-time editability.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEditable;
import com.callazo.logicbuilder.foundation.interfaces.Helpable;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public interface DisplayedFieldPiece extends EditorDefinitionPiece, DesignTimeEditable, Helpable
  {
  /**
   * Implementations in this package take the field from the editor by casting it to their own
   * editor interface.
   */
  public DisplayedField getDisplayedField(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier);
  }
