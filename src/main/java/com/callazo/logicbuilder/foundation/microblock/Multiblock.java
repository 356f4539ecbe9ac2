/*
 * Declares what a multiblock adds to a Microblock that can be locked from the user. It gives
 * access to its own inner LogicBlock and to queries for the locked, unlockable, secure and
 * restricted states and for znRulesAreOverridden. setRestriction is its only mutator. The
 * constants supply two property paths and two float version thresholds.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

/**
 * A multiblock is a microblock that contains its own logic block of microblocks.
 */
public interface Multiblock extends Microblock, LockedFromUser
{
    /**
     * Both paths select the value attribute of a CHRSTR entry, found by its reference name, under
     * the DIR whose reference-name is logic-builder.
     */
    public static final Path ZN_SIGNATURE_PATH = new PathInstance("DIR[@reference-name='logic-builder']/CHRSTR[@reference-name='zn-signature']", "value");
    public static final Path IS_UNLOCKABLE_PATH = new PathInstance("DIR[@reference-name='logic-builder']/CHRSTR[@reference-name='is-unlockable']", "value");

    /** Minimum version for ZN signed multiblocks */
    public static final float MINIMUM_VERSION_FOR_ZN_SIGNED_MULTIBLOCKS =  (float) 2.3;

    /** Minimum version for secure microblocks */
    public static final float MINIMUM_VERSION_FOR_SECURE_MICROBLOCKS =  (float) 6.1;

    public LogicBlock getLogicBlock();

    @Override
    public boolean isLockedFromUser();

    public boolean znRulesAreOverridden();

    public boolean isUnlockable();

    public boolean isSecure();

    public boolean isRestricted();

    public void setRestriction(boolean restricted);
}
