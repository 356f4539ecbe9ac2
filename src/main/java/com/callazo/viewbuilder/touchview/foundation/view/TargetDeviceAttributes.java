/*
 * Mutable description of a target display device: name, pixel size, density, path type with a lock
 * flag, and custom view type. Jackson ignores unknown JSON properties when reading it. The public
 * constructors take primitive values, and copy() rebuilds an instance through the private copy
 * constructor. applyUpdates overwrites fields from another instance but leaves the path type alone
 * when it is locked. equals compares all fields by reflection.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.builder.foundation.view.CustomViewType;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang.builder.EqualsBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TargetDeviceAttributes
{
    private String            name;
    private Integer           width, height;
    private PixelsPerInch     pixelsPerInch;
    /**
     * Defaults to BACnet for the no-argument constructor, such as when JSON leaves the value out.
     */
    private Path.Type         pathType          = Path.Type.BACnet;
    /**
     * Boxed and false by default; setting it to null makes isPathTypeFixed() throw
     * NullPointerException on unboxing.
     */
    private Boolean           isPathTypeFixed   = false;
    /**
     * No public constructor sets this, so it stays EquipmentTouch unless set or copied.
     */
    private CustomViewType    customViewType    = CustomViewType.EquipmentTouch;

    //----------------------------------------------------------------------------------------------------------------------------
    // Constructor(s)
    //----------------------------------------------------------------------------------------------------------------------------

    public TargetDeviceAttributes() {
    }

    /**
     * Leaves isPathTypeFixed false and customViewType at its default.
     */
    public TargetDeviceAttributes(String sName, int iWidth, int iHeight, int iPixelsPerInch, Path.Type pathType) {
        setName(sName);
        setWidth(iWidth);
        setHeight(iHeight);
        setPixelsPerInch(new PixelsPerInch(iPixelsPerInch));
        setPathType(pathType);
    }

    public TargetDeviceAttributes(String sName, int iWidth, int iHeight, int iPixelsPerInch, Path.Type pathType, Boolean isPathTypeFixed) {
        this(sName, iWidth, iHeight, iPixelsPerInch, pathType);
        setPathTypeFixed(isPathTypeFixed);
    }

    /**
     * Copies through the public constructor, then carries over customViewType.
     * Throws NullPointerException if pixelsPerInch is null, which unboxing the
     * null width or height also causes.
     */
    private TargetDeviceAttributes(TargetDeviceAttributes targetDeviceAttributes) {
        this(targetDeviceAttributes.getName(), targetDeviceAttributes.getWidth(), targetDeviceAttributes.getHeight(),
            targetDeviceAttributes.getPixelsPerInch().intValue(), targetDeviceAttributes.pathType, targetDeviceAttributes.isPathTypeFixed());
        // Set separately because the chained constructor has no customViewType parameter.
        setCustomViewType(targetDeviceAttributes.getCustomViewType());
    }

    /**
     * Copies name, size and density but not customViewType or the lock flag. The update's
     * PixelsPerInch object is assigned as is, so both instances share it. A null update throws
     * NullPointerException.
     */
    public void applyUpdates(TargetDeviceAttributes targetDeviceAttributesUpdate) {
        setName(targetDeviceAttributesUpdate.getName());
        setWidth(targetDeviceAttributesUpdate.getWidth());
        setHeight(targetDeviceAttributesUpdate.getHeight());
        setPixelsPerInch(targetDeviceAttributesUpdate.getPixelsPerInch());
        // Checks this object's lock, not the update's: if this is fixed at BACnet and the update
        // carries another type, pathType stays BACnet.
        if (!isPathTypeFixed()) {
            setPathType(targetDeviceAttributesUpdate.getPathType());
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------
    // Getters/Setters
    //----------------------------------------------------------------------------------------------------------------------------

    public void setName(String sName) {
        name = sName;
    }

    public String getName() {
        return name;
    }

    public void setWidth(Integer iWidth) {
        width = iWidth;
    }

    public Integer getWidth() {
        return width;
    }

    public void setHeight(Integer iHeight) {
        height = iHeight;
    }

    public Integer getHeight() {
        return height;
    }

    public void setPixelsPerInch(PixelsPerInch _pixelsPerInch) {
        pixelsPerInch = _pixelsPerInch;
    }

    public PixelsPerInch getPixelsPerInch() {
        return pixelsPerInch;
    }

    public Path.Type getPathType() {
        return pathType;
    }

    public void setPathType(Path.Type _pathType) { pathType = _pathType; }

    public void setPathTypeFixed(Boolean _isPathTypeFixed) { isPathTypeFixed = _isPathTypeFixed; }

    public boolean isPathTypeFixed() { return isPathTypeFixed; }

    public void setCustomViewType(CustomViewType _customViewType) { customViewType = _customViewType; }

    public CustomViewType getCustomViewType () { return customViewType; }

    //----------------------------------------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------------------------------------

    public TargetDeviceAttributes copy() {
        // The copy gets a new PixelsPerInch built from intValue() instead of sharing the
        // original's.
        return new TargetDeviceAttributes(this);
    }

    @Override
    public boolean equals(Object that) {
        // Compares every field, including isPathTypeFixed and customViewType, and uses each
        // field's own equals, so PixelsPerInch equality depends on its own equals.
        return EqualsBuilder.reflectionEquals(this, that);
    }
}
