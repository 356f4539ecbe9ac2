/*
 * Defines the node type of an editor definition tree. Each piece exposes its children, can copy
 * itself, can be compared for equivalence, and turns itself into a UI object through an
 * interaction.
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

public interface EditorDefinitionPiece
  {
  /**
   * Leaf pieces return an empty list, and containers return their stored list.
   */
  List<EditorDefinitionPiece> getChildPieces();

  /**
   * A true deepCopy asks containers to copy their children recursively as well.
   */
  EditorDefinitionPiece copy(boolean deepCopy);

  boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp);

  /**
   * Any DisplayedField created while building is appended to allDisplayedFields, and the return
   * value is the interaction's UI object.
   */
  Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification);
  }
