/*
 * A display name field for views that only passes its enabled flag on to DisplayNameField.
 */
package com.callazo.green.config.foundation.services.graphics;

import com.callazo.green.config.foundation.properties.fields.advanced.DisplayNameField;

public class ViewDisplayNameField extends DisplayNameField {
    public ViewDisplayNameField(boolean enabled) {
        super(enabled);
    }
}
