/*
 * An immutable pair of property name and new value. The value may be null while the name may not.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A property change that may change a control's size: the property and its new value.
 */
public class PropertyChangeInfo {
    @NotNull
    private final String propertyName;
    @Nullable
    private final String newValue;

    public PropertyChangeInfo(@NotNull String propertyName, @Nullable String newValue) {
        this.propertyName = propertyName;
        this.newValue = newValue;
    }

    @NotNull
    public String getPropertyName() {
        return propertyName;
    }

    @Nullable
    public String getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        // A null value prints as the text "null", e.g. "width=null".
        return propertyName + "=" + newValue;
    }
}
