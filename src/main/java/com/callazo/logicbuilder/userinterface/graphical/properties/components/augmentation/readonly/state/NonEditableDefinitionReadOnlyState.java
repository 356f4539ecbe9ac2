package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.state;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;

/**
 * In the definition editor: a field that cannot be made read-only markable. It only knows why.
 */
public class NonEditableDefinitionReadOnlyState implements DefinitionReadOnlyState
{
   private DisplayedField displayedField;
   private ReadOnlyMarkableDetermination readOnlyMarkableDetermination;

   public NonEditableDefinitionReadOnlyState(DisplayedField displayedField, ReadOnlyMarkableDetermination readOnlyMarkableDetermination)
   {
      this.displayedField = displayedField;
      this.readOnlyMarkableDetermination = readOnlyMarkableDetermination;
   }

   public boolean isReadOnly()
   {
      // Always false, so the field never shows as markable.
      return false;
   }

   public void toggleReadOnlyState()
   {
      // cannot be altered
   }

   public boolean canBeAltered()
   {
      return false;
   }

   public String getReasonCannotBeMarkedAsReadOnly()
   {
      String reason = readOnlyMarkableDetermination.getReasonCannotBeMarkedAsReadOnly(displayedField);
      // The determination returns null when it finds no reason, for example for a property field
      // outside the definition editor. The fallback text keeps this method from ever returning
      // null.
      return reason == null ? "This field cannot be marked as read-only." : reason;
   }
}
