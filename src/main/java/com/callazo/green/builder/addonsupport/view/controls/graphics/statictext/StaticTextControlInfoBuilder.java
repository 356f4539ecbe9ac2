package com.callazo.green.builder.addonsupport.view.controls.graphics.statictext;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;
import com.callazo.green.builder.addonsupport.view.controls.graphics.AbstractControlInfoBuilder;

/**
 * Collects what a reader finds about a static text control and builds its info.
 */
public class StaticTextControlInfoBuilder extends AbstractControlInfoBuilder {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public ControlInfo build() {
        // bounds and zOrder come from the base builder; text stays null if setText was never
        // called.
        return new StaticTextControlInfoImpl(bounds, zOrder, text);
    }
}
