/*
 * Describes a container piece that lays its child pieces out as a column and records whether that
 * column may be resized. buildUIObject builds the child UI objects through
 * DisplayedFieldFactory.createChildUIObjects, passing every argument through. It then gives the
 * result to interaction.createColumn, which receives the piece itself so it can read isResizable.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

public class ColumnPiece implements EditorDefinitionPiece
  {
  private List<EditorDefinitionPiece> subComponents;
  /**
   * The true initializer is always replaced, because the only constructor assigns this field.
   */
  private boolean isResizable = true;
  public ColumnPiece(List<EditorDefinitionPiece> subComponents, boolean isResizable)
    {
    this.subComponents = subComponents;
    this.isResizable = isResizable;
    }

  public EditorDefinitionPiece copy(boolean deepCopy)
    {
    // The resizable flag is kept. With deepCopy false, copyEditorDefinitionPiece returns an empty
    // list, so the copied column has no children.
    return new ColumnPiece(EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(), deepCopy), isResizable);
    }

  public List<EditorDefinitionPiece> getChildPieces()
    {
    // Returns the stored list itself, so changes made through it affect this piece.
    return subComponents;
    }

  public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp)
    {
    // Class identity alone decides equivalence, so the resizable flag and the children are not
    // compared.
    return otherPiece.getClass() == getClass();
    }

  public boolean isResizable() {
    return isResizable;
  }

  public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification)
    {
    // The child objects come back as a raw List, and createColumn consumes that list together with
    // this piece.
    List childObjects = DisplayedFieldFactory.createChildUIObjects(editor, this, valueSetIdentifier, interaction, allDisplayedFields, lockedFromUser, designTimeEnabled, equipmentClassification);
    return interaction.createColumn(this, childObjects);
    }
  }
