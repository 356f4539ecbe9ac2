/*
 * Describes a container piece that holds a set of columns. It keeps an ordered list of child
 * pieces and builds their UI objects through DisplayedFieldFactory.createChildUIObjects,
 * forwarding all of its arguments. It then passes those objects to interaction.createColumnSet.
 * Copying and equivalence work the same way as in the other container pieces.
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

public class ColumnSetEditorPiece implements EditorDefinitionPiece
  {
  /**
   * The constructor's list is kept by reference and returned directly by getChildPieces.
   */
  private List<EditorDefinitionPiece> subComponents;

  public ColumnSetEditorPiece(List<EditorDefinitionPiece> subComponents)
    {
    this.subComponents = subComponents;
    }

  public EditorDefinitionPiece copy(boolean deepCopy)
    {
    // Children are duplicated with copy(true) only when deepCopy is true. Otherwise the copy
    // starts with an empty child list.
    return new ColumnSetEditorPiece(EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(), deepCopy));
    }

  public List<EditorDefinitionPiece> getChildPieces()
    {
    return subComponents;
    }

  public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp)
    {
    // Every ColumnSetEditorPiece is equivalent to every other one, whatever its children.
    return otherPiece.getClass()==getClass();
    }


  public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification)
    {
    List childUIObjects = DisplayedFieldFactory.createChildUIObjects(editor, this, valueSetIdentifier, interaction, allDisplayedFields, lockedFromUser, designTimeEnabled, equipmentClassification);
    // The raw list of child UI objects goes to the interaction, which decides how the column set
    // is rendered.
    return interaction.createColumnSet(this, childUIObjects);
    }
  }
