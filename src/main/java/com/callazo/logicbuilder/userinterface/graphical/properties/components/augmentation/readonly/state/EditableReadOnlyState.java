package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.state;

import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;

/**
 * Read-only state of a property field in a control program: the user may toggle it when the
 * definition marks the field as read-only markable.
 */
public class EditableReadOnlyState implements ReadOnlyState
{
   private PropertyDisplayedField displayedField;

   public EditableReadOnlyState(PropertyDisplayedField displayedField)
   {
      this.displayedField = displayedField;
   }

   public boolean isReadOnly()
   {
      // This is the field's actual read-only flag, unlike the definition state, which reports
      // markability.
      return displayedField.isReadOnly();
   }

   public void toggleReadOnlyState()
   {
      // Does nothing unless the definition marks the field as read-only markable.
      if (canBeAltered())
         displayedField.setReadOnly(!displayedField.isReadOnly());
   }

   public boolean canBeAltered()
   {
      return displayedField.isReadOnlyMarkable();
   }
}
