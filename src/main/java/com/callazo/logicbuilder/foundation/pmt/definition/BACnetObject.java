/*
 * Describes one BACnet object: its reference name, type, index, the paths for its name, instance
 * and network-visible setting, and its list of properties. BACnetMappableObject wraps it and
 * filters its properties. copy and the copy constructor make a duplicate that shares the object
 * name path but builds new instance and network-visible paths and new property objects, so
 * changing the duplicate's properties leaves the source alone. Ordering uses only referenceName,
 * while equals and hashCode use every field.
 */
package com.callazo.logicbuilder.foundation.pmt.definition;

import com.callazo.green.commbase.api.BACnetObjectType;
import com.callazo.logicbuilder.foundation.properties.ExtendedPath;

import java.util.ArrayList;
import java.util.List;

public class BACnetObject implements Comparable<BACnetObject> {

    private String referenceName;
    private ExtendedPath objectNamePath; // where objectNamePath.getDisplayNameKey() is the short display name and objectNamePath.toString() is the control logic name
    private BACnetObjectType type;
    private int objectIndex;
    private ExtendedPath objectInstancePath; // where objectInstancePath.getDisplayNameKey() is the object instance display name
    private ExtendedPath networkVisiblePath; // where networkVisiblePath.getDisplayNameKey() is the network visible name
    /**
     * The list passed to the first constructor is stored as given, and add and remove work
     * directly on it.
     */
    private List<BACnetObjectProperty> baCnetObjectProperties;

    /**
     * Leaves objectInstancePath and networkVisiblePath null; they are set only through their
     * setters or by the copy constructor.
     */
    public BACnetObject(String referenceName, ExtendedPath objectNamePath, BACnetObjectType type, int objectIndex, List<BACnetObjectProperty> baCnetObjectProperties) {
        this.referenceName = referenceName;
        this.objectNamePath = objectNamePath;
        this.type = type;
        this.objectIndex = objectIndex;
        this.baCnetObjectProperties = baCnetObjectProperties;
    }

    public BACnetObject(BACnetObject baCnetObject) {
        this.referenceName = baCnetObject.getReferenceName();
        this.type = baCnetObject.getType();
        this.objectIndex = baCnetObject.getObjectIndex();
        this.objectNamePath = baCnetObject.getObjectNamePath(); // todo: do we need to copy
        // A null instance or network-visible path stays null in the duplicate, and the matching
        // has... method then reports it as absent.
        if(baCnetObject.objectInstancePath != null){
            objectInstancePath = new ExtendedPath(baCnetObject.getObjectInstancePath());
        }
        if(baCnetObject.networkVisiblePath != null){
            networkVisiblePath = new ExtendedPath(baCnetObject.getNetworkVisiblePath());
        }
        this.baCnetObjectProperties = new ArrayList<BACnetObjectProperty>(); // lists aren't copied, only new ones created
        // Each property goes through BACnetObjectProperty's copy constructor, which needs a
        // non-null property path and readOnly on the source.
        for(BACnetObjectProperty baCnetObjectProperty : baCnetObject.getBaCnetObjectProperties()){
            baCnetObjectProperties.add(new BACnetObjectProperty(baCnetObjectProperty));
        }
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public BACnetObjectType getType() {
        return type;
    }

    public void setType(BACnetObjectType type) {
        this.type = type;
    }

    public int getObjectIndex() {
        return objectIndex;
    }

    public void setObjectIndex(int objectIndex) {
        this.objectIndex = objectIndex;
    }

    public List<BACnetObjectProperty> getBaCnetObjectProperties() {
        return baCnetObjectProperties;
    }

    public void setBACnetObjectProperties(List<BACnetObjectProperty> baCnetObjectProperties) {
        this.baCnetObjectProperties = baCnetObjectProperties;
    }

    public boolean addBACnetObjectProperty(BACnetObjectProperty baCnetObjectProperty){
        return baCnetObjectProperties.add(baCnetObjectProperty);
    }

    public boolean removeBACnetObjectProperty(BACnetObjectProperty baCnetObjectProperty){
        return baCnetObjectProperties.remove(baCnetObjectProperty);
    }

    @Override
    public int compareTo(BACnetObject o) {
        // Case-sensitive String ordering, so "AV1" sorts before "av1" because uppercase letters
        // have lower code points; referenceName must be non-null on both sides.
        return referenceName.compareTo(o.referenceName);
    }

    public ExtendedPath getObjectInstancePath() {
        return objectInstancePath;
    }

    public void setObjectInstancePath(ExtendedPath objectInstancePath) {
        this.objectInstancePath = objectInstancePath;
    }

    public boolean hasObjectInstancePath(){
        return (objectInstancePath != null);
    }

    public boolean hasNetworkVisiblePath(){
        return (networkVisiblePath != null);
    }

    public ExtendedPath getObjectNamePath() {
        return objectNamePath;
    }

    public boolean hasObjectNamePath(){
        return objectNamePath != null;
    }

    public void setObjectNamePath(ExtendedPath path){
        objectNamePath = path;
    }

    public ExtendedPath getNetworkVisiblePath() {
        return networkVisiblePath;
    }

    public void setNetworkVisiblePath(ExtendedPath networkVisiblePath) {
        this.networkVisiblePath = networkVisiblePath;
    }

    /**
     * Counts every property, default or not: one property gives false, two give true.
     */
    public boolean hasMultipleMappableProperties(){
        return baCnetObjectProperties.size() > 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BACnetObject that = (BACnetObject) o;

        // The property lists are compared in order, so the same properties in a different order
        // are not equal.
        if (objectIndex != that.objectIndex) return false;
        if (baCnetObjectProperties != null ? !baCnetObjectProperties.equals(that.baCnetObjectProperties) : that.baCnetObjectProperties != null)
            return false;
        if (networkVisiblePath != null ? !networkVisiblePath.equals(that.networkVisiblePath) : that.networkVisiblePath != null)
            return false;
        if (objectInstancePath != null ? !objectInstancePath.equals(that.objectInstancePath) : that.objectInstancePath != null)
            return false;
        if (objectNamePath != null ? !objectNamePath.equals(that.objectNamePath) : that.objectNamePath != null)
            return false;
        if (referenceName != null ? !referenceName.equals(that.referenceName) : that.referenceName != null)
            return false;
        if (type != that.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields that equals checks, multiplying by 31 at each step, so
        // equal objects hash alike.
        int result = referenceName != null ? referenceName.hashCode() : 0;
        result = 31 * result + (objectNamePath != null ? objectNamePath.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + objectIndex;
        result = 31 * result + (objectInstancePath != null ? objectInstancePath.hashCode() : 0);
        result = 31 * result + (networkVisiblePath != null ? networkVisiblePath.hashCode() : 0);
        result = 31 * result + (baCnetObjectProperties != null ? baCnetObjectProperties.hashCode() : 0);
        return result;
    }

    @Override
    public String toString(){
        // Produces text like RefName="Fan", Type="<type string>", Index="3"; type must be non-null
        // because getTypeAsString is called on it.
        return new StringBuilder().append("RefName=\"")
                .append(referenceName)
                .append("\", Type=\"")
                .append(type.getTypeAsString())
                .append("\", Index=\"")
                .append(objectIndex)
                .append("\"")
                .toString();
    }

    /**
     * Same as the copy constructor; see it for which parts are shared and which are new.
     */
    public BACnetObject copy(){
        return new BACnetObject(this);
    }
}
