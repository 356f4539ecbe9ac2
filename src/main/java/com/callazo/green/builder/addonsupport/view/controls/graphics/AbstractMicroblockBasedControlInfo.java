/*
 * Adds the microblock path, property name and editable flag that microblock-bound controls carry
 * to the shared bounds and z-order, all fixed at construction and exposed through plain getters.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics;

import java.awt.Rectangle;

public abstract class AbstractMicroblockBasedControlInfo extends AbstractControlInfo {
    private String microblockPath;
    private String property;
    private boolean isEditable;

    protected AbstractMicroblockBasedControlInfo(Rectangle bounds, int zOrder, String microblockPath, String property, boolean isEditable) {
        super(bounds, zOrder);
        this.microblockPath = microblockPath;
        this.property = property;
        this.isEditable = isEditable;
        }


    public String getMicroblockPath() {
        return microblockPath;
    }

    public String getProperty() {
        return property;
    }

    public boolean isEditable() {
        return isEditable;
    }

}
