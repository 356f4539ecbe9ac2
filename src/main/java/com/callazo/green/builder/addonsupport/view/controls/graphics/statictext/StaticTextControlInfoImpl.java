/*
 * Holds a static text control's bounds and z-order through the base class, plus its text.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.statictext;

import com.callazo.green.addonsupport.viewbuilder.view.graphics.StaticTextControlInfo;
import com.callazo.green.builder.addonsupport.view.controls.graphics.AbstractControlInfo;

import java.awt.Rectangle;

/**
 * A static text control read from a view file, with its text.
 */
public class StaticTextControlInfoImpl extends AbstractControlInfo implements StaticTextControlInfo {
    /**
     * Set once in the constructor; it is null when StaticTextControlInfoBuilder builds without
     * setText having been called.
     */
    private final String text;

    public StaticTextControlInfoImpl(Rectangle bounds, int zOrder, String text) {
        super(bounds, zOrder);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String getType() {
        // A fixed label, the same for every instance.
        return "Static Text";
    }
}
