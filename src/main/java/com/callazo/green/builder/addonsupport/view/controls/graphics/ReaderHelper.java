/*
 * Parsing utilities shared by the control readers. They read geometry from position attributes,
 * the text of a variant child, and images from the view file through the injected ImageIOHelper.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics;

import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.JDomUtility;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Element;

public class ReaderHelper {

    private ImageIOHelper imageIOHelper;

    public ReaderHelper() {
        this(new ImageIOHelper());
    }

    public ReaderHelper(ImageIOHelper imageIOHelper) {
        this.imageIOHelper = imageIOHelper;
    }

    public void readControlBounds(Element regionElement, AbstractControlInfoBuilder controlInfoBuilder) {
        Rectangle rectangle = readRectangle(regionElement);
        controlInfoBuilder.setBounds(rectangle);
    }

    /**
     * Each attribute is read with -1 passed as its default. For example, x-position 10, y-position
     * 20, width 100 and no height give Rectangle(10, 20, 100, -1).
     */
    public Rectangle readRectangle(Element element) {
        int x = JDomUtility.getAttributeAsInt(element, "x-position", -1);
        int y = JDomUtility.getAttributeAsInt(element, "y-position", -1);
        int width = JDomUtility.getAttributeAsInt(element, "width", -1);
        int height = JDomUtility.getAttributeAsInt(element, "height", -1);
        return new Rectangle(x, y, width, height);
    }

    public String readVariantChildText(Element parentElement) {
        // Looks only in the CJVSerializer namespace; when no variant child exists, getChild
        // returns null and getText throws.
        return parentElement.getChild("variant", CJVSerializer.XMLNS).getText();
    }

    public Image readImageResource(String pathToImage, DataInputter viewFileDataInputter) {
        EntryInputStreamInfo entry = viewFileDataInputter.getInputStream(pathToImage);
        // A path with no entry yields null rather than an exception, so callers must handle a
        // missing image.
        if (entry == null) {
            return null;
        }

        // try-with-resources closes the entry's stream even when decoding fails, and an
        // IOException surfaces as a RuntimeException naming the path.
        try (InputStream inputStream = entry.inputStream) {
            return imageIOHelper.read(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot read image resource: " + pathToImage);
        }
    }

}
