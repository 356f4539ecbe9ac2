package com.callazo.logicbuilder.foundation.microblock;

/**
 * This interface is used by microblocks that need to have benefit from many parts of the software's understanding of restricted microblocks such as the definition version checker, and the ability to prevent restriced microblocks from being added to control programs on modules.
 *
 */
public interface RestrictedMicroblock {
   /**
    * Restricted microblocks need a definition version of at least 8.0, so older definitions are
    * never treated as restricted.
    */
   public static final float MINIMUM_VERSION_FOR_RESTRICTED_MICROBLOCKS = 8.0f;

   /**
    * Restricted microblocks are prohibited from being used in Control Programs that are compiled for use on Modules.
    * @param restricted whether this microblock is restricted
    */
   public void setRestriction(boolean restricted);

   /**
    * True when this microblock may not be used in control programs compiled for modules.
    */
   public boolean isRestricted();

   public float getMinimumVersionForRestrictedMicroblock();
}
