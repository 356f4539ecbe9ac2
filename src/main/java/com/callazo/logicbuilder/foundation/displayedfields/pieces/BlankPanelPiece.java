/*
 * Describes a container piece that groups other pieces into a plain panel. buildUIObject gets the
 * child UI objects from DisplayedFieldFactory.createChildUIObjects, forwarding its lock,
 * design-time and classification arguments unchanged. It then hands those objects to
 * interaction.createBlankPanel, which can read hideScrollPane from the piece.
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

public class BlankPanelPiece implements EditorDefinitionPiece
  {
  /**
   * Holds the list reference given to the constructor, which getChildPieces hands out as is.
   */
  private List<EditorDefinitionPiece> subComponents;
  private boolean hideScrollPane;

  /**
   * Leaves hideScrollPane false, so panels built with this constructor keep their scroll pane.
   */
  public BlankPanelPiece(List<EditorDefinitionPiece> subComponents)
    {
    this.subComponents = subComponents;
    this.hideScrollPane = false;
    }

  public BlankPanelPiece(List<EditorDefinitionPiece> subComponents, boolean hideScrollPane)
    {
    this.subComponents = subComponents;
    this.hideScrollPane = hideScrollPane;
    }


  public List<EditorDefinitionPiece> getChildPieces()
    {
    return subComponents;
    }

  public EditorDefinitionPiece copy(boolean deepCopy)
    {
    // The hideScrollPane flag is carried over. The children come from copyEditorDefinitionPiece,
    // which gives an empty list when deepCopy is false.
    return new BlankPanelPiece(EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(), deepCopy), hideScrollPane);
    }

  public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp)
    {
    // Only the class is compared, so two panels with different children or scroll settings still
    // count as equivalent.
    return otherPiece.getClass() == getClass();
    }

  public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification)
    {
    List childObjects = DisplayedFieldFactory.createChildUIObjects(editor, this, valueSetIdentifier, interaction, allDisplayedFields, lockedFromUser, designTimeEnabled, equipmentClassification);
    return interaction.createBlankPanel(this, childObjects);
    }

  public boolean hideScrollPane() {
    return hideScrollPane;
  }
  }
