/*
 * Staging fields for microblock path, property and editable flag, which the microblock reader
 * fills from the control element's attributes; subclasses read them directly.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics;

public abstract class AbstractMicroblockBasedControlInfoBuilder extends AbstractControlInfoBuilder {
    protected String microblockPath;
    protected String property;
    protected boolean isEditable;

    public void setMicroblockPath(String microblockPath) {
        this.microblockPath = microblockPath;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setIsEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

}
