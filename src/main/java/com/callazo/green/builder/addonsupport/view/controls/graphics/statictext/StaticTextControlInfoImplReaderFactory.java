/*
 * Names inline-text as the CJV tag it handles. It creates one StaticTextControlInfoImplReader per
 * control element with the element, the view file's DataInputter, a new
 * StaticTextControlInfoBuilder and the shared ReaderHelper.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.statictext;

import com.callazo.green.builder.addonsupport.view.controls.ControlInfoReader;
import com.callazo.green.builder.addonsupport.view.controls.ControlInfoReaderFactory;
import com.callazo.green.builder.addonsupport.view.controls.graphics.ReaderHelper;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;

import org.jdom.Element;

public class StaticTextControlInfoImplReaderFactory implements ControlInfoReaderFactory {
    private ReaderHelper readerHelper;

    public StaticTextControlInfoImplReaderFactory(ReaderHelper readerHelper) {
        this.readerHelper = readerHelper;
    }

    @Override
    public String getControlCJVTagName() {
        return "inline-text";
    }

    @Override
    public ControlInfoReader createReader(Element rootControlElement, DataInputter viewFileDataInputter) {
        // Each call makes a fresh builder, so text set while parsing one inline-text element
        // cannot leak into another.
        return new StaticTextControlInfoImplReader(rootControlElement,
                viewFileDataInputter,
                new StaticTextControlInfoBuilder(),
                readerHelper);
    }
}
