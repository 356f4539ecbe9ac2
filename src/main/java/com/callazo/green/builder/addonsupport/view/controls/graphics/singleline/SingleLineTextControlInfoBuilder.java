/*
 * Builds the ControlInfo for a single-line text control from the bounds, z-order, microblock path,
 * property and editable flag held by the microblock-based base builder, and it also accepts and
 * stores a preview text.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.singleline;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;
import com.callazo.green.builder.addonsupport.view.controls.graphics.AbstractMicroblockBasedControlInfoBuilder;

public class SingleLineTextControlInfoBuilder extends AbstractMicroblockBasedControlInfoBuilder {
    private String previewText;

    public void setPreviewText(String previewText) {
        this.previewText = previewText;
    }

    @Override
    public ControlInfo build() {
        return new SingleLineTextControlInfoImpl(bounds, zOrder, microblockPath, property, isEditable);
    }
}
