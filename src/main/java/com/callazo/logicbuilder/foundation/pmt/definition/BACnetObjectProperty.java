/*
 * Describes one mappable BACnet property: its control logic path and display name key, optional
 * units and default-value paths, an isDefault flag, and a ReadOnly strategy that decides whether
 * it can be written. BACnetMappableObject uses isDefault to keep default properties out of its
 * available pool and sorts that pool with compareTo, while getText supplies translated text for
 * display.
 */
package com.callazo.logicbuilder.foundation.pmt.definition;

import com.callazo.green.common.foundation.languages.InternationalizedText;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.properties.ExtendedPath;

public class BACnetObjectProperty implements Comparable<BACnetObjectProperty>, InternationalizedText {

    private ExtendedPath propertyPath; // where propertyPath.getDisplayNameKey() is the property display name and propertyPath.toString() is the control logic access path
    private ExtendedPath unitsPath;
    private ExtendedPath defaultValuePath;
    /**
     * When true, BACnetMappableObject leaves this property out of its available list, both at
     * construction and when propertyChanged releases it.
     */
    private boolean isDefault;
    private ReadOnly readOnly;

    /**
     * The units and default-value paths start null and are added later through their setters.
     */
    public BACnetObjectProperty(ExtendedPath propertyPath, boolean aDefault, ReadOnly readOnly){
        this.propertyPath = propertyPath;
        this.isDefault = aDefault;
        this.readOnly = readOnly;
    }

    public BACnetObjectProperty(BACnetObjectProperty baCnetObjectProperty){
        // The source must have a non-null propertyPath and readOnly, since both are copied
        // unconditionally; the units and default-value paths are copied only when present.
        this.propertyPath = new ExtendedPath(baCnetObjectProperty.getPropertyPath());
        if (baCnetObjectProperty.unitsPath != null) {
            this.unitsPath = new ExtendedPath(baCnetObjectProperty.getUnitsPath());
        }
        if(baCnetObjectProperty.defaultValuePath != null){
            this.defaultValuePath = new ExtendedPath(baCnetObjectProperty.getDefaultValuePath());
        }
        this.isDefault = baCnetObjectProperty.isDefault;
        // readOnly.copy gives the duplicate its own ReadOnly instance instead of sharing the
        // source's.
        this.readOnly = baCnetObjectProperty.readOnly.copy();
    }

    public ExtendedPath getPropertyPath() {
        return propertyPath;
    }

    public ExtendedPath getUnitsPath() {
        return unitsPath;
    }

    public void setPropertyPath(ExtendedPath pathWithDisplayName){
        this.propertyPath = pathWithDisplayName;
    }

    public boolean hasUnits(){
        return unitsPath != null;
    }

    public void setUnitsPath(ExtendedPath unitsPath) {
        this.unitsPath = unitsPath;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean hasDefaultValue(){
        return defaultValuePath != null;
    }

    public ExtendedPath getDefaultValuePath() {
        return defaultValuePath;
    }

    public void setDefaultValuePath(ExtendedPath defaultValuePath) {
        this.defaultValuePath = defaultValuePath;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setReadOnly(ReadOnly readOnly) {
        this.readOnly = readOnly;
    }

    public ReadOnly getReadOnly() {
        return readOnly;
    }

    public String getDisplayNameKey() {
        return propertyPath.getDisplayNameKey();
    }

    @Override
    public int compareTo(BACnetObjectProperty o) {
        // Case-insensitive on the display name key: "Present_Value" and "present_value" compare as
        // 0 even though equals can still be false; both keys must be non-null.
        return propertyPath.getDisplayNameKey().toLowerCase().compareTo(o.propertyPath.getDisplayNameKey().toLowerCase());
    }

    @Override
    public String getText(LanguageInfo languageInfo) {
        // Translates the display name key for the given language, then appends the raw path text,
        // giving "<translated name> : <path>".
        return languageInfo.getText(propertyPath.getDisplayNameKey()) + " : " + propertyPath.toString();
    }

    @Override
    public String toString() {
        // Same layout as getText but with the untranslated key.
        return propertyPath.getDisplayNameKey() + " : " + propertyPath.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BACnetObjectProperty that = (BACnetObjectProperty) o;

        if (isDefault != that.isDefault) return false;
        if (defaultValuePath != null ? !defaultValuePath.equals(that.defaultValuePath) : that.defaultValuePath != null)
            return false;
        if (propertyPath != null ? !propertyPath.equals(that.propertyPath) : that.propertyPath != null) return false;
        if (readOnly != null ? !readOnly.equals(that.readOnly) : that.readOnly != null) return false;
        if (unitsPath != null ? !unitsPath.equals(that.unitsPath) : that.unitsPath != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash covers the same five fields that equals compares.
        int result = propertyPath != null ? propertyPath.hashCode() : 0;
        result = 31 * result + (unitsPath != null ? unitsPath.hashCode() : 0);
        result = 31 * result + (defaultValuePath != null ? defaultValuePath.hashCode() : 0);
        result = 31 * result + (isDefault ? 1 : 0);
        result = 31 * result + (readOnly != null ? readOnly.hashCode() : 0);
        return result;
    }
}
