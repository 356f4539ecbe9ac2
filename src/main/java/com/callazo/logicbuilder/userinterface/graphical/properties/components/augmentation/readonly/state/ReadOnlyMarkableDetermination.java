package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.state;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;

/**
 * Decides whether a displayed field may be made read-only markable, and if not, why. Only
 * property fields qualify; in the definition editor the definition's own rules for the
 * property path apply.
 */
public class ReadOnlyMarkableDetermination
{
   /**
    * @return null when the field may be marked read-only, otherwise the reason it may not
    */
   public String getReasonCannotBeMarkedAsReadOnly(DisplayedField displayedField)
   {
      // Non-property fields are rejected first, so the cast below cannot fail.
      if (!(displayedField instanceof PropertyDisplayedField))
         return "Only fields that show a property can be marked as read-only.";
      PropertyDisplayedField propertyDisplayedField = (PropertyDisplayedField) displayedField;
      if (propertyDisplayedField.getDisplayedFieldEditor() instanceof MicroblockDefinitionDisplayedFieldEditor)
      {
         MicroblockDefinitionDisplayedFieldEditor editor = (MicroblockDefinitionDisplayedFieldEditor) propertyDisplayedField.getDisplayedFieldEditor();
         // The definition editor's answer is returned as it is; null from it means the field is
         // allowed.
         return editor.getMicroblockDefinitionEditor().isValidToBeReadOnlyMarkable(propertyDisplayedField.getPropertyPath(), false);
      }
      // Property fields outside the definition editor have no rule here and are allowed.
      return null;
   }
}
