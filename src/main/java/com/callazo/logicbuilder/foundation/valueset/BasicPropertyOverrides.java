package com.callazo.logicbuilder.foundation.valueset;

import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stores per-value-set property overrides as two layers: one for the default value set and one map
 * entry per non-default value set. Reads fall back from a non-default set to the default set, then
 * to the hierarchy attribute.
 */
public class BasicPropertyOverrides implements PropertyOverrides {
    
    private ValueSetOverrides defaultValueSetOverrides;
    private ValueSetIdentifier defaultValueSetIdentifier;
    /**
     * Keyed by identifier equality, so renaming a non-default identifier without calling
     * swapValueSetIdentifierInstances leaves its entry under a stale key.
     */
    private Map<ValueSetIdentifier, ValueSetOverrides> nonDefaultValueSetOverrides = new HashMap<ValueSetIdentifier, ValueSetOverrides>();
    private PropertyOwner propertyOwner;
    
    public interface PropertyOwner {
        public Hierarchy getDefaultHierarchy( Path path );
    }
    
    private interface ValueSetOverrides {
        public String getValue( Path path );
        public void setValue( Path path, String value );
        public void removeValue( Path path );
        public String getTrueValue( Path path );
        public List<Path> getPaths();
    }
    
    /**
     * Holds raw overrides for one non-default value set; a miss here falls through to the default
     * set's overrides.
     */
    private class LocaleValueSetOverrides implements ValueSetOverrides {
        protected HashMap<Path, String> overrides = new HashMap<Path, String>();
        
        public LocaleValueSetOverrides() {
        }
        
        /**
         * remove an override for a single property
         * @param path
         */
        public void removeValue( Path path ) {
            overrides.remove( path );
        }

        /**
         * Get the override for a single property.  If there is no override then return null;
         * @param path
         * @return
         */
        public String getTrueValue( Path path ) {
            String value = overrides.get( path );
            return value;
        }

        /**
         * Get the override for a single property.  If there is no override then use parent locale
         * @param path
         * @return
         */
        public String getValue( Path path ) {
            String value = overrides.get( path );
            if ( value != null )
            	return value;
            
            // If no override at this locale then check the default locale
        	return defaultValueSetOverrides.getValue( path );            
        }

        public void setValue( Path path, String value ) {
            overrides.put( path, value );
        }
        
        public List<Path> getPaths() {
            return new ArrayList<Path>( overrides.keySet() );
        }
    }
    
    /**
     * The default layer falls back to the owner's hierarchy instead of to another override map.
     */
    private class DefaultValueSetOverrides extends LocaleValueSetOverrides {
      public String getValue( Path path ) {
            String value = overrides.get( path );
            if ( value != null )
            	return value;
            
            // If no override at the default locale then use value from hierarchy
            Hierarchy hierarchy = propertyOwner.getDefaultHierarchy(path);
            // A path with no default hierarchy reads as null rather than failing.
            if ( hierarchy == null )
            	return null;
            
            return hierarchy.getAttribute( path.getAttribute() );
        }
    }

    /**
     * The identifier must be non-null, and propertyOwner is required on every lookup that misses
     * the default overrides.
     */
    public BasicPropertyOverrides( ValueSetIdentifier defaultValueSetIdentifier, PropertyOwner propertyOwner ) {
        if ( defaultValueSetIdentifier == null ) {
            throw new RuntimeException( "Default null value set id!" );
        }
        
        this.propertyOwner = propertyOwner;
        this.defaultValueSetIdentifier = defaultValueSetIdentifier;
        defaultValueSetOverrides = new DefaultValueSetOverrides();
    }

    public String getPropertyValue( ValueSetIdentifier valueSetIdentifier, Path path ) {
        if ( valueSetIdentifier == null || defaultValueSetIdentifier == null ) {
            throw new RuntimeException( "Null value set id!" );
        }
        
        if ( valueSetIdentifier.equals( defaultValueSetIdentifier ) ) {
            return defaultValueSetOverrides.getValue( path );
        }
        
        // A value set with no recorded overrides reads exactly like the default set.
        ValueSetOverrides valueSetOverrides = nonDefaultValueSetOverrides.get( valueSetIdentifier );
        if ( valueSetOverrides == null ) {
            valueSetOverrides = defaultValueSetOverrides;
		}

        String value = valueSetOverrides.getValue( path );
        return value;
    }

    /**
    * Set the value for this value set identifier and property. If the new
    * value is different from the hierarchy value then record it..
    * If this is default value set then don't record an override if it is
    * the same as the one that is being overridden.
    * @param valueSetIdentifier
    * @param path
    * @param newValue
    * @return
    */
    public boolean setPropertyValue( ValueSetIdentifier valueSetIdentifier, Path path, String newValue ) {
        if ( valueSetIdentifier == null || defaultValueSetIdentifier == null ) {
            throw new RuntimeException( "Null value set id!" );
        }

        // Look up the hierarchy and get the default value for this property.
        Hierarchy hierarchy = propertyOwner.getDefaultHierarchy( path );
        if ( hierarchy == null ) {
            return false;
        }
        
        String realDefaultValue = hierarchy.getAttribute(path.getAttribute());
        
        // Branches on isDefault() rather than identity with defaultValueSetIdentifier, unlike
        // getPropertyValue.
        if ( newValue.equals( realDefaultValue ) ) {
            if ( valueSetIdentifier.isDefault() ) {
                // If the default value matches then we want to remove any existing overrides.
                defaultValueSetOverrides.removeValue( path );
            }
            else {
                // check to see if we need to set an override or not
            	String overridenDefaultValue = defaultValueSetOverrides.getValue(path);
            	// A non-default override equal to what the default layer already yields is
            	// redundant, so it is dropped rather than stored.
            	if ( newValue.equals(overridenDefaultValue) ) {
            		// If the default value matches then we want to remove any existing overrides.
                    removeNonDefaultOverride( valueSetIdentifier, path );
            	}
            	else {
            		// set an override
            		setNonDefaultOverride( valueSetIdentifier, path, newValue );
            	}
            }
        }
        else {
            if ( valueSetIdentifier.isDefault() ) {
                defaultValueSetOverrides.setValue( path, newValue );
            }
            else {
            	// For example, if the hierarchy says "10", the default set overrides it to "20",
            	// and a locale sets "20", then that locale's override is removed because it would
            	// inherit "20" anyway.
            	String overridenDefaultValue = defaultValueSetOverrides.getValue(path);
                // check to see if we need to set an override or not
            	if ( newValue.equals(overridenDefaultValue) ) {
            		// If the default does not match default value, but the override then remove any 
            		// overide for this property at this locale
                    removeNonDefaultOverride( valueSetIdentifier, path );
            	}
            	else {
                    setNonDefaultOverride( valueSetIdentifier, path, newValue );
            	}
            }
        }
        
        return true;
    }
    
    /**
     * Creates the per-set map lazily, on the first override for that value set.
     */
    private void setNonDefaultOverride( ValueSetIdentifier valueSetIdentifier, Path path, String newValue ) {
        ValueSetOverrides valueSetOverrides = nonDefaultValueSetOverrides.get( valueSetIdentifier );
        if ( valueSetOverrides == null ) {
            valueSetOverrides = new LocaleValueSetOverrides();
            nonDefaultValueSetOverrides.put( valueSetIdentifier, valueSetOverrides );
        }
        valueSetOverrides.setValue( path, newValue );
    }

    private void removeNonDefaultOverride( ValueSetIdentifier valueSetIdentifier, Path path ) {
        ValueSetOverrides valueSetOverrides = nonDefaultValueSetOverrides.get( valueSetIdentifier );
        if ( valueSetOverrides == null )
            return;
        
        valueSetOverrides.removeValue( path );
    }
    
    public void visitOverrides( ValueSetIdentifier valueSetIdentifier, Microblock.OverrideVisitor visitor ) {
        ValueSetOverrides valueSetOverrides = null;
        // Either check selects the default layer, so a replaced default identifier that still
        // reports isDefault() is routed here.
        if ( (valueSetIdentifier == defaultValueSetIdentifier) || (valueSetIdentifier.isDefault()) ){
            valueSetOverrides = defaultValueSetOverrides;
        }
        else {
            valueSetOverrides = nonDefaultValueSetOverrides.get( valueSetIdentifier );
        }
        
        if ( valueSetOverrides == null )
            return;
        
        for ( Iterator<Path> iterator = valueSetOverrides.getPaths().iterator(); iterator.hasNext(); ) {
            Path path = iterator.next();
            // getValue is used, not getTrueValue; every listed path has its own entry, so no
            // fallback value is reported.
            String value = valueSetOverrides.getValue( path );
            visitor.visitOverride( valueSetIdentifier, path, value );
        }
    }

    /**
     * Visit all overrides
     */
    public void visitOverrides( Microblock.OverrideVisitor overrideVisitor ) {
        // The default set is visited first, then non-default sets in HashMap order, which is
        // unspecified.
        visitValueSetOverrides( defaultValueSetIdentifier, defaultValueSetOverrides, overrideVisitor );
        for ( Iterator<ValueSetIdentifier> iterator = nonDefaultValueSetOverrides.keySet().iterator(); iterator.hasNext(); ) {
            ValueSetIdentifier valueSetIdentifier = iterator.next();
            ValueSetOverrides valueSetOverrides = nonDefaultValueSetOverrides.get( valueSetIdentifier );
            visitValueSetOverrides( valueSetIdentifier, valueSetOverrides, overrideVisitor );
        }
    }

    private void visitValueSetOverrides( ValueSetIdentifier valueSetIdentifier, ValueSetOverrides valueSetOverrides, Microblock.OverrideVisitor overrideVisitor ) {
        if ( valueSetOverrides == null )
            return;
        
        for ( Iterator<Path> iterator = valueSetOverrides.getPaths().iterator(); iterator.hasNext(); ) {
            Path path = iterator.next();
            String value = valueSetOverrides.getValue( path );
            overrideVisitor.visitOverride( valueSetIdentifier, path, value );
        }
    }
    
    public ValueSetIdentifier getDefaultValueSetIdentifier() {
        return defaultValueSetIdentifier;
    }
    
    
    /**
     * Only non-default sets are checked; asking about the default identifier always returns false.
     */
    public boolean isOverridden( ValueSetIdentifier valueSetIdentifier, Path property ) {
        ValueSetOverrides valueSetOverrides = nonDefaultValueSetOverrides.get( valueSetIdentifier );
        if ( valueSetOverrides == null )
            return false;
        
        String value = valueSetOverrides.getTrueValue( property );
        return value != null;
    }
    
    /**
     * Swap two value set identifier instances.  This is intended to handle the
     * case where the user changes the name of a value set using the value set
     * dialog.
     */
    public void swapValueSetIdentifierInstances( ValueSetIdentifier existingValueSetIdentifier, ValueSetIdentifier newValueSetIdefIdentifier ) {
        
        // For the default set only the identifier reference changes; its overrides stay in place.
        // A non-default set with no entry gets a null value stored under the new key.
        if ( (existingValueSetIdentifier == defaultValueSetIdentifier) || (existingValueSetIdentifier.isDefault()) ){
            defaultValueSetIdentifier = newValueSetIdefIdentifier;
        }
        else {
            ValueSetOverrides valueSetOverrides = nonDefaultValueSetOverrides.remove( existingValueSetIdentifier );
            nonDefaultValueSetOverrides.put( newValueSetIdefIdentifier, valueSetOverrides );
        }
    }
        
}
