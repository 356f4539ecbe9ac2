package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/**
 * Base class for pieces that build the UI for a single displayed field.
 * The <code>buildUIObject</code> method calls <code>getTrueEditor</code>
 * on the editor and retrieves the displayed field from the returned editor.
 */
public abstract class AbstractDisplayedFieldPiece implements DisplayedFieldPiece
  {
  /**
   *
   * @param editor The editor used by the handler to retrieve and store values used by displayed fields
   * @param valueSetIdentifier The identifier for the value set to be used by the displayed fields created here
   * @param interaction This is used to actually create the user interface (e.g. a swing component) used to read and
   * write values to the Value Set.
   * @param allDisplayedFields The displayed field created here is added to this list
   * @param lockedFromUser Indicates whether the user should be allowed to modify the fields
   * @param designTimeEnabled Indicates design time status
   * @param equipmentClassification The target equipment classification for this UI model
   * @return the UI object created by the interaction, or null if the field or its UI could not be created
   */
  public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction,
                              List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled,
                              EquipmentClassification equipmentClassification)
    {
    // The editor may hand off to another editor for this piece, so the field is always read from
    // the returned editor, not the one passed in.
    DisplayedFieldEditor trueEditor = editor.getTrueEditor(this);
    DisplayedField displayedField = getDisplayedField(trueEditor, valueSetIdentifier);
    // A null field stops the build before anything is added to allDisplayedFields; the caller gets
    // null.
    if (displayedField == null)
      {
      System.out.println("Failed to create displayed field.");
      return null;
      }
    // The field is registered before its UI exists, so if the interaction returns null below, the
    // field stays in the list without a UI.
    allDisplayedFields.add(displayedField);// register this
    DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction = interaction.createDisplayedFieldComponent(this, displayedField, valueSetIdentifier);
    if (displayedFieldUIInteraction == null)
      {
      return null;
      }
    // Notify this field of the interaction to allow updating of values.
    displayedField.setDisplayedFieldUIInteraction(displayedFieldUIInteraction);
    // Both checks can only turn editing off, never back on, so either one on its own makes the
    // field read-only.
    if (lockedFromUser.isLockedFromUser())
      {
      displayedFieldUIInteraction.setEditable(false);
      }
    // Pieces that are editable only at design time become read-only outside design time, even when
    // the field isn't locked.
    if (isDesignTimeEditableOnly() && !designTimeEnabled.isDesignTime())
      displayedFieldUIInteraction.setEditable(false);
    // Return the UI object
    return displayedFieldUIInteraction.getActualUIObject();
    }
  }
