package com.callazo.logicbuilder.foundation.properties;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Holds well known properties for a microblock. Well known properties have a constant key defined in the {@link WellKnownPropertyConstants}
 * interface.  These allow retrieval of commonly-used properties for different workbench tools.
 */
public class WellKnownProperties {
    
    /**
     * Every known property starts with an empty holder, so a missing key means a property outside
     * the known list.
     */
    private HashMap<WellKnownProperty,ConstantPathHolder<PathWithDisplayName>> map = 
        new HashMap<WellKnownProperty, WellKnownProperties.ConstantPathHolder<PathWithDisplayName>>();

    @SuppressWarnings("serial")
    private class ConfirmedNotEmptyConstantPathHolder<E> extends ArrayList<E> implements ConstantPathHolder<E>{

        /**
         * False means "not checked yet", not "has values"; the holder may still be empty.
         */
        public boolean confirmedHasNoProperties() {
            return false;
        }        
    }

    @SuppressWarnings("serial")
    private class ConfirmedEmptyConstantPathHolder<E> extends ArrayList<E> implements ConstantPathHolder<E>{
        public boolean confirmedHasNoProperties() {
            return true;
        }        
    }

    public WellKnownProperties() {
        //For each well known property, create a potential entry.
        Iterator<WellKnownProperty> iterator = WellKnownPropertyConstants.listAllWellKnownProperties().iterator();
        while (iterator.hasNext())
        {
            WellKnownProperty wellKnownPropertyConstants = iterator.next();
        	//default state is confirmed not empty until proven otherwise.
            map.put(wellKnownPropertyConstants, new ConfirmedNotEmptyConstantPathHolder<PathWithDisplayName>());
        }
        
    }

    private interface ConstantPathHolder<E> extends List<E> {
        /**
         * If true, the map is known to hold no properties.
         * If false, the map can contain some properties OR the properties might qualify
         * as an well known property when the context changes (like tracing through a reference chain)
         * and this needs to be checked again.
         * @return a flag indicating if the confirmed hold no properties
         */
        public boolean confirmedHasNoProperties();
    }
    
    public void put(WellKnownProperty name, Path path) {
        // Wraps the path with a null display name key.
        put(name, new PathWithDisplayNameInstance(path));
    }
    
    public void put(WellKnownProperty name, PathWithDisplayName path) {
        ConstantPathHolder<PathWithDisplayName> constantPathHolder = map.get(name); // get the field's list
        if (constantPathHolder == null) {
            // Only reached for a property outside the known list; that new holder is treated as
            // not confirmed empty.
            constantPathHolder = new ConfirmedNotEmptyConstantPathHolder<PathWithDisplayName>();
        }
        // Skips duplicates under PathWithDisplayNameInstance equality, where a null display name
        // key matches any key.
        if (constantPathHolder.contains(path) == false) {
            constantPathHolder.add(path);  //add the path
        }
        // Putting a path keeps the holder's confirmed state, so a confirmed-empty holder can still
        // take in paths.
        map.put(name, constantPathHolder);
        
    }

    /**
     * Gets the first path held for the property, or null if there is none.
     */
    public PathWithDisplayName get(WellKnownProperty name) {
        ConstantPathHolder<PathWithDisplayName> constantPathHolder = map.get(name);
        if (constantPathHolder != null && !constantPathHolder.isEmpty()) {  // if results exists and it's not empty then return the path.
            return constantPathHolder.get(0);
        }
        return null; //If no results are found or the confirmed empty results are found, then return null;
    }

    public List<PathWithDisplayName> getAsList(WellKnownProperty name) {
        ConstantPathHolder<PathWithDisplayName> holderConstant = map.get(name);
        // Returns the live holder, or null for an unknown property; changes made by the caller
        // change the stored paths.
        return holderConstant;
    }

    public List<WellKnownProperty> getConstants() {
        return new ArrayList<WellKnownProperty>(map.keySet());
    }

    public boolean isConfirmedEmpty(WellKnownProperty wellKnownPropertyConstants) {
        ConstantPathHolder<PathWithDisplayName> constantPathHolder = map.get(wellKnownPropertyConstants);
        if (constantPathHolder == null) {
            // A missing entry counts as not checked, not as empty.
            return false; //The default state is "had not been checked"
        } else if (constantPathHolder instanceof ConfirmedEmptyConstantPathHolder) {
            return true;
        }
        return false;
    }

    public void setConfirmedEmpty(WellKnownProperty wellKnownPropertyConstants, boolean confirmEmpty) {
        if (confirmEmpty == isConfirmedEmpty(wellKnownPropertyConstants)) {
        	//if the state is not changing, then do nothing here.
            return;
        }
        ConstantPathHolder<PathWithDisplayName> oldPaths = map.get(wellKnownPropertyConstants);
        if (oldPaths == null) {
        	// the list doesn't exist yet, so create it set to the target
        	if (confirmEmpty) {
	            map.put(wellKnownPropertyConstants, new ConfirmedEmptyConstantPathHolder<PathWithDisplayName>());
        	} else {
                map.put(wellKnownPropertyConstants, new ConfirmedNotEmptyConstantPathHolder<PathWithDisplayName>());	        		
        	}
        } else {
            //list exists, so copy it and reset the state.  Convert the type and add the old values.
            ConstantPathHolder<PathWithDisplayName> newPaths = null;
            if (confirmEmpty) {
                newPaths = new ConfirmedEmptyConstantPathHolder<PathWithDisplayName>();
            } else {
                newPaths = new ConfirmedNotEmptyConstantPathHolder<PathWithDisplayName>();           
            }
            // Switching the state means swapping in a holder of the other class, and any paths
            // already held are copied across.
            newPaths.addAll(oldPaths);
            map.put(wellKnownPropertyConstants, newPaths);
        }
    }
}
