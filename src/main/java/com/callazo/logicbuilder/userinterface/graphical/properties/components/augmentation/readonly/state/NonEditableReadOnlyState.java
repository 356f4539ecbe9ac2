package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.state;

/**
 * Read-only state of a field that cannot be read-only (not a property field): never read-only,
 * never alterable.
 */
public class NonEditableReadOnlyState implements ReadOnlyState
{
   public boolean isReadOnly()
   {
      return false;
   }

   /**
    * Has no effect, matching canBeAltered, which always returns false.
    */
   public void toggleReadOnlyState()
   {
      // cannot be altered
   }

   public boolean canBeAltered()
   {
      return false;
   }
}
