/*
 * Turns a single-line text control element into a ControlInfo by reading its preview text into the
 * supplied SingleLineTextControlInfoBuilder and then building.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.singleline;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;
import com.callazo.green.builder.addonsupport.view.controls.graphics.AbstractMicroblockBasedControlInfoReader;
import com.callazo.green.builder.addonsupport.view.controls.graphics.ReaderHelper;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;

import org.jdom.Element;

public class SingleLineTextControlInfoImplReader extends AbstractMicroblockBasedControlInfoReader<SingleLineTextControlInfoBuilder>{

    public SingleLineTextControlInfoImplReader(Element rootControlElement,
                                               DataInputter viewFileDataInputter,
                                               SingleLineTextControlInfoBuilder controlInfoBuilder,
                                               ReaderHelper readerHelper) {
        super(rootControlElement, viewFileDataInputter, controlInfoBuilder, readerHelper);
    }

    @Override
    public ControlInfo parseControl() {
        // Unlike in the static-text reader, the text sits in a preview-text child in the CJV
        // namespace rather than in the control element itself. Its variant text is stored before
        // build() is called, so it is already set when the builder runs.
        Element previewElement = rootControlElement.getChild("preview-text", CJVSerializer.XMLNS);
        controlInfoBuilder.setPreviewText(readVariantChildText(previewElement));
        return controlInfoBuilder.build();
    }
}
