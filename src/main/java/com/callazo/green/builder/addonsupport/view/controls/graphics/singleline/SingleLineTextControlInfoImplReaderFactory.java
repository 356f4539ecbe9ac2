/*
 * Names character-string as the CJV tag it handles. It creates one
 * SingleLineTextControlInfoImplReader per control element, giving each reader a new builder while
 * sharing one ReaderHelper.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.singleline;

import com.callazo.green.builder.addonsupport.view.controls.ControlInfoReader;
import com.callazo.green.builder.addonsupport.view.controls.ControlInfoReaderFactory;
import com.callazo.green.builder.addonsupport.view.controls.graphics.ReaderHelper;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;

import org.jdom.Element;

public class SingleLineTextControlInfoImplReaderFactory implements ControlInfoReaderFactory {
    private ReaderHelper readerHelper;

    public SingleLineTextControlInfoImplReaderFactory(ReaderHelper readerHelper) {
        this.readerHelper = readerHelper;
    }

    @Override
    public String getControlCJVTagName() {
        return "character-string";
    }

    @Override
    public ControlInfoReader createReader(Element rootControlElement, DataInputter viewFileDataInputter) {
        // A new builder for each reader keeps the preview text and other builder state of one
        // control out of the next.
        return new SingleLineTextControlInfoImplReader(rootControlElement,
                viewFileDataInputter,
                new SingleLineTextControlInfoBuilder(),
                readerHelper);
    }
}
