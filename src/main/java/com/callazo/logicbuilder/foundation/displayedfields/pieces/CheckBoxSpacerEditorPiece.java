/*
 * Describes a stateless piece with no children that asks the interaction for a check box spacer.
 * It ignores the editor and value set and adds nothing to allDisplayedFields, so it only affects
 * layout.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

public class CheckBoxSpacerEditorPiece implements EditorDefinitionPiece
  {
  @Override
  public List getChildPieces()
    {
    // Returns the shared raw immutable empty list, which matches the raw List return type of this
    // override.
    return Collections.EMPTY_LIST;
    }

  @Override
  public EditorDefinitionPiece copy(boolean deepCopy)
    {
    // A plain new instance is a full copy, because the piece has no fields or children and
    // deepCopy does not matter.
    return new CheckBoxSpacerEditorPiece();
    }

  @Override
  public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp)
    {
    // Any two spacers are equivalent, whatever the value of forHelp.
    return otherPiece.getClass() == getClass();
    }

  @Override
  public Object buildUIObject(DisplayedFieldEditor editor,
                              ValueSetIdentifier valueSetIdentifier,
                              DisplayedFieldFactory.Interaction interaction,
                              List<DisplayedField> allDisplayedFields,
                              LockedFromUser lockedFromUser,
                              DesignTimeEnabled designTimeEnabled,
                              EquipmentClassification equipmentClassification)
    {
    // Every argument except interaction is ignored, so lock and design-time state have no effect
    // on the spacer.
    return interaction.createCheckBoxSpacer(this);
    }
  }
