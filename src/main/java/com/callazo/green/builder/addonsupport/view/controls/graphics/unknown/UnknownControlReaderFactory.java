/*
 * Supplies readers for controls tagged "Unknown", creating one reader per call, each with its own
 * new builder and the one helper given at construction.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.unknown;

import com.callazo.green.builder.addonsupport.view.controls.ControlInfoReader;
import com.callazo.green.builder.addonsupport.view.controls.ControlInfoReaderFactory;
import com.callazo.green.builder.addonsupport.view.controls.graphics.ReaderHelper;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;

import org.jdom.Element;

public class UnknownControlReaderFactory implements ControlInfoReaderFactory
{
    private ReaderHelper readerHelper;

    public UnknownControlReaderFactory(ReaderHelper readerHelper)
    {
        this.readerHelper = readerHelper;
    }

    @Override
    public String getControlCJVTagName()
    {
        return "Unknown";
    }

    @Override
    public ControlInfoReader createReader(Element rootElement, DataInputter viewFileDataInputter)
    {
        // A new builder on each call keeps one control's values out of the next, while every
        // reader shares the same helper.
        return new UnknownControlReader(rootElement, viewFileDataInputter, new UnknownControlInfoBuilder(), readerHelper);
    }
}
