/*
 * Base for control readers: the constructor stores the control element, view-file data and
 * builder, then at once reads bounds and z-order from the control's parent region element into the
 * builder. Geometry parsing and image loading go to the shared ReaderHelper, and subclasses use
 * the protected wrappers while filling in the rest of the builder.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics;

import com.callazo.green.builder.addonsupport.view.controls.ControlInfoReader;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.JDomUtility;

import java.awt.Image;
import java.awt.Rectangle;

import org.jdom.Element;

public abstract class AbstractControlInfoReader<B extends AbstractControlInfoBuilder> implements ControlInfoReader {

    protected final Element rootControlElement;
    protected final B controlInfoBuilder;
    protected DataInputter viewFileDataInputter;
    private ReaderHelper readerHelper;

    protected AbstractControlInfoReader(Element rootControlElement, DataInputter viewFileDataInputter, B controlInfoBuilder, ReaderHelper readerHelper) {
        this.rootControlElement = rootControlElement;
        this.viewFileDataInputter = viewFileDataInputter;
        this.controlInfoBuilder = controlInfoBuilder;
        this.readerHelper = readerHelper;
        readBasicInformation();
    }

    /**
     * Runs from the base constructor, so an override executes before any subclass constructor body
     * and cannot depend on subclass fields. The control element must sit inside a region element,
     * because a parent that is not an Element makes the cast fail.
     */
    protected void readBasicInformation() {
        Element regionElement = (Element) rootControlElement.getParent();
        readControlBounds(regionElement, controlInfoBuilder);
        readZOrder(regionElement, controlInfoBuilder);
    }

    private void readZOrder(Element regionElement, B controlInfoBuilder) {
        int zOrder = JDomUtility.getAttributeAsInt(regionElement, "z-position", -1);
        controlInfoBuilder.setzOrder(zOrder);
    }

    private void readControlBounds(Element regionElement, AbstractControlInfoBuilder controlInfoBuilder) {
        readerHelper.readControlBounds(regionElement, controlInfoBuilder);
    }

    protected Rectangle readRectangle(Element element) {
        return readerHelper.readRectangle(element);
    }

    protected String readVariantChildText(Element parentElement) {
        return readerHelper.readVariantChildText(parentElement);
    }

    protected Image readImageResource(String pathToImage) {
        return readerHelper.readImageResource(pathToImage, viewFileDataInputter);
    }
}
