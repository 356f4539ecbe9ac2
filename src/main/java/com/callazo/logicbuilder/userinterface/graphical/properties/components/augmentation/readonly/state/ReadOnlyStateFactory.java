/*
 * Builds read-only state objects for displayed fields and picks an editable or non-editable
 * variant. Only PropertyDisplayedField instances get editable variants. Definition states also
 * need the shared ReadOnlyMarkableDetermination to report no reason that blocks read-only marking.
 * That determination sits in a static field, so every factory instance shares it, and whichever
 * constructor runs last decides which one is used.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.state;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;

public class ReadOnlyStateFactory
{
   private static ReadOnlyMarkableDetermination readOnlySupportDetermination;


   public ReadOnlyStateFactory()
   {
      // Lazily creates the shared determination once, so later no-arg factories reuse it rather
      // than replace it.
      if ( readOnlySupportDetermination == null )
      {
         readOnlySupportDetermination = new ReadOnlyMarkableDetermination();
      }
   }	

   public ReadOnlyStateFactory(ReadOnlyMarkableDetermination readOnlySupportDetermination)
   {
      // Replaces the shared determination for every factory, including ones built earlier.
      ReadOnlyStateFactory.readOnlySupportDetermination = readOnlySupportDetermination;
   }

   public ReadOnlyState createReadOnlyState(DisplayedField displayedField)
   {			
      if ( displayedField instanceof PropertyDisplayedField )
         return new EditableReadOnlyState((PropertyDisplayedField) displayedField);
      // Any other kind of field gets a state that needs no field reference.
      return new NonEditableReadOnlyState();
   }

   public DefinitionReadOnlyState createDefinitionReadOnlyState(DisplayedField displayedField)
   {
      if ( displayedField instanceof PropertyDisplayedField  &&
            doesSupportChangingReadOnlyState(displayedField) )
         return new EditableDefinitionReadOnlyState((PropertyDisplayedField) displayedField);

      // Non-property fields and blocked property fields both end here, and receive the
      // determination so they can report its reason.
      return new NonEditableDefinitionReadOnlyState(displayedField, readOnlySupportDetermination);
   }

   private boolean doesSupportChangingReadOnlyState(DisplayedField displayedField)
   {
      // A null reason means marking is allowed, and any non-null text means it is refused.
      return (readOnlySupportDetermination.getReasonCannotBeMarkedAsReadOnly(displayedField) == null);
   }
}
