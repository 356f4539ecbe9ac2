/*
 * Wraps a BACnetObject, delegating paths, type, index and ordering to it, and keeps a pool of that
 * object's non-default properties that are still free to map. The constructor seeds the pool,
 * propertyChanged moves properties in and out of it as a mapping switches, and
 * getAvailableProperties returns it sorted.
 */
package com.callazo.logicbuilder.foundation.pmt.definition;

import com.callazo.green.commbase.api.BACnetObjectType;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Represents the objects available for bacnet mapping
 */
public class BACnetMappableObject implements Comparable<BACnetMappableObject> {

    private BACnetObject baCnetObject;
    /**
     * Changed in place by propertyChanged and by the sort in getAvailableProperties.
     */
    private List<BACnetObjectProperty> availableProperties = new ArrayList<BACnetObjectProperty>();

    public BACnetMappableObject(BACnetObject baCnetObject) {
        this.baCnetObject = baCnetObject;
        for(BACnetObjectProperty property : baCnetObject.getBaCnetObjectProperties()){
            if(!property.isDefault()){
                availableProperties.add(property);
            }
        }
    }

    public List<BACnetObjectProperty> getAvailableProperties(){
        // Sorts in place by case-insensitive display name and returns the internal list itself, so
        // callers share any later changes to it.
        Collections.sort(availableProperties);
        return availableProperties;

    }

    /**
     * The newly chosen property leaves the pool (remove matches by equals and changes nothing if
     * it is absent); the released one comes back only when it is not null and not a default
     * property.
     */
    public void propertyChanged(@Nullable BACnetObjectProperty newProperty, @Nullable BACnetObjectProperty oldProperty){
        availableProperties.remove(newProperty);
        if(oldProperty != null && !oldProperty.isDefault()){
            availableProperties.add(oldProperty);
        }
    }

    public Path getObjectNamePath() {
        return baCnetObject.getObjectNamePath();
    }

    public PathWithDisplayName getObjectInstancePath() {
        return baCnetObject.getObjectInstancePath();
    }

    public PathWithDisplayName getNetworkVisiblePath() {
        return baCnetObject.getNetworkVisiblePath();
    }

    public String getReferenceName() {
        return baCnetObject.getReferenceName();
    }

    public BACnetObjectType getType() {
        return baCnetObject.getType();
    }

    public boolean hasMultipleMappableProperties() {
        return baCnetObject.hasMultipleMappableProperties();
    }

    public int getObjectIndex() {
        return baCnetObject.getObjectIndex();
    }


    @Override
    public int compareTo(BACnetMappableObject o) {
        // Ordering is that of the wrapped objects' referenceName.
        return baCnetObject.compareTo(o.baCnetObject);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BACnetMappableObject that = (BACnetMappableObject) o;

        // Because the pool is part of equality and the hash, one wrapper compares and hashes
        // differently after propertyChanged or a sort changes it.
        if (availableProperties != null ? !availableProperties.equals(that.availableProperties) : that.availableProperties != null)
            return false;
        if (baCnetObject != null ? !baCnetObject.equals(that.baCnetObject) : that.baCnetObject != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = baCnetObject != null ? baCnetObject.hashCode() : 0;
        result = 31 * result + (availableProperties != null ? availableProperties.hashCode() : 0);
        return result;
    }
}
