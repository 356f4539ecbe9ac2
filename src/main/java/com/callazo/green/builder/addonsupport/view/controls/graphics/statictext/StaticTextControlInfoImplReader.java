/*
 * Turns a static text control element into a ControlInfo by reading its text into the supplied
 * StaticTextControlInfoBuilder and then building.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.statictext;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;
import com.callazo.green.builder.addonsupport.view.controls.graphics.AbstractControlInfoReader;
import com.callazo.green.builder.addonsupport.view.controls.graphics.ReaderHelper;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;

import org.jdom.Element;

public class StaticTextControlInfoImplReader extends AbstractControlInfoReader<StaticTextControlInfoBuilder> {

    public StaticTextControlInfoImplReader(Element rootControlElement,
                                           DataInputter viewFileDataInputter,
                                           StaticTextControlInfoBuilder controlInfoBuilder,
                                           ReaderHelper readerHelper) {
        super(rootControlElement, viewFileDataInputter, controlInfoBuilder, readerHelper);
    }

    @Override
    public ControlInfo parseControl() {
        // The text is read from the control element itself rather than from a named child, and it
        // is set on the builder before build() runs.
        String text = readVariantChildText(rootControlElement);
        controlInfoBuilder.setText(text);
        return controlInfoBuilder.build();
    }
}
