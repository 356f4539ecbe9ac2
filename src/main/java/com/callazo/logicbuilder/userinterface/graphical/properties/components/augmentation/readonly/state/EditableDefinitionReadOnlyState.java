package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.state;

import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;

/**
 * In the definition editor: whether a property field may be marked read-only by the user of a
 * control program. Toggling changes the flag on the field's definition piece.
 */
public class EditableDefinitionReadOnlyState implements DefinitionReadOnlyState
{
   private PropertyDisplayedField displayedField;

   public EditableDefinitionReadOnlyState(PropertyDisplayedField displayedField)
   {
      this.displayedField = displayedField;
   }

   /**
    * Here "read-only" means the field is read-only markable in the definition, not that its value
    * is read-only.
    */
   public boolean isReadOnly()
   {
      return displayedField.isReadOnlyMarkable();
   }

   public void toggleReadOnlyState()
   {
      // Fields not edited through a microblock definition editor stay unchanged. canBeAltered
      // applies the same test, so the UI offers the toggle only where it takes effect.
      if (displayedField.getDisplayedFieldEditor() instanceof MicroblockDefinitionDisplayedFieldEditor)
         ((MicroblockDefinitionDisplayedFieldEditor) displayedField.getDisplayedFieldEditor()).enableMarkingReadOnlySupport(displayedField, !isReadOnly());
   }

   public boolean canBeAltered()
   {
      return displayedField.getDisplayedFieldEditor() instanceof MicroblockDefinitionDisplayedFieldEditor;
   }

   public String getReasonCannotBeMarkedAsReadOnly()
   {
      // Null means no reason is shown, because this field may be toggled.
      return null;
   }
}
