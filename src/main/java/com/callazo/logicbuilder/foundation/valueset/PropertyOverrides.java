package com.callazo.logicbuilder.foundation.valueset;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

/**
 * Per-value-set view of property values layered over hierarchy defaults.
 */
public interface PropertyOverrides {
    /**
     * Set a property value for a value set.  If this value is the same as the hierarchy value then
     * an override will not be added.  If it differs from the default value, then an override will
     * be added.
     * @param valueSetIdentifier
     * @param property
     * @param newValue
     */
    public boolean setPropertyValue( ValueSetIdentifier valueSetIdentifier, Path property, String newValue );
    
    /**
     * Get the property value for a specific value set.  This will return the override if one exists
     * or the default value from the hierarchy.
     * @param valueSetIdentifier
     * @param path
     * @return
     */
    public String getPropertyValue( ValueSetIdentifier valueSetIdentifier, Path path );
    
    /**
     * Visit each override for a single locale.
     * @param valueSetIdentifier
     * @param overrideVisitor
     */
    public void visitOverrides( ValueSetIdentifier valueSetIdentifier, Microblock.OverrideVisitor overrideVisitor );

    /**
     * Visit all overrides
     */
    public void visitOverrides( Microblock.OverrideVisitor overrideVisitor );
    
    /**
     * Get the default value set id
     * @return
     */
    public ValueSetIdentifier getDefaultValueSetIdentifier();
    
    /**
     * Is the property overridden in the particular value set?
     * @param valueSetIdentifier
     * @param property
     * @return
     */
    public boolean isOverridden( ValueSetIdentifier valueSetIdentifier, Path property );
    
    /**
     * Swap two value set identifier instances.  This is intended to handle the
     * case where the user changes the name of a value set using the value set
     * dialog.
     */
    public void swapValueSetIdentifierInstances( ValueSetIdentifier existingValueSetIdentifier, ValueSetIdentifier newValueSetIdefIdentifier );
    
}
