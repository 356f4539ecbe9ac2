/*
 * Reads an unknown control by passing the root element, the view-file input and the helper to the
 * shared reader base, then building the result straight from the builder.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.unknown;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;
import com.callazo.green.builder.addonsupport.view.controls.graphics.AbstractControlInfoReader;
import com.callazo.green.builder.addonsupport.view.controls.graphics.ReaderHelper;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;

import org.jdom.Element;

public class UnknownControlReader extends AbstractControlInfoReader<UnknownControlInfoBuilder>
{
    public UnknownControlReader(Element rootElement, DataInputter viewFileDataInputter, UnknownControlInfoBuilder controlInfoBuilder, ReaderHelper readerHelper)
    {
        super(rootElement, viewFileDataInputter, controlInfoBuilder, readerHelper);
    }

    @Override
    public ControlInfo parseControl()
    {
        // No extra data is parsed here, so the result holds only what the builder already had.
        return controlInfoBuilder.build();
    }
}
