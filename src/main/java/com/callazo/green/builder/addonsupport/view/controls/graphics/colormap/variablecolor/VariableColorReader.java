/*
 * Reads the variable-color part of an association element and feeds it through a fresh
 * VariableColorBuilder into the given RegionBuilder. readVariableColorInformation reads the mask,
 * the color and the custom expression into the builder, and only then calls build, which uses all
 * three. If the association has no map-mask child, the builder gets no mask and build leaves the
 * RegionBuilder unchanged.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.variablecolor;

import com.callazo.green.builder.addonsupport.view.controls.graphics.ReaderHelper;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region.RegionBuilder;
import com.callazo.green.builder.foundation.association.Mask;
import com.callazo.green.builder.foundation.association.serialization.SerializationUtility;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

import org.jdom.Element;

public class VariableColorReader {
    private ReaderHelper readerHelper;
    private VariableColorBuilderFactory variableColorBuilderFactory;

    public VariableColorReader(VariableColorBuilderFactory variableColorBuilderFactory, ReaderHelper readerHelper) {
        this.readerHelper = readerHelper;
        this.variableColorBuilderFactory = variableColorBuilderFactory;
    }

    public void readVariableColorInformation(Element association, RegionBuilder regionBuilder, Point originalImageOffset) {
        VariableColorBuilder variableColorBuilder = variableColorBuilderFactory.create(regionBuilder);
        readMask(association, variableColorBuilder);
        readColorToVary(association, variableColorBuilder);
        readCustomVariableColorExpression(association, variableColorBuilder);
        variableColorBuilder.build(originalImageOffset);
    }

    public void readColorToVary(Element association, VariableColorBuilder variableColorBuilder) {
        String colorInHex = association.getAttributeValue("variable-color");
        // A missing variable-color attribute leaves the builder's color unset, so build passes a
        // null color along with the mask.
        if (colorInHex == null) return;
        Color variableColor = SerializationUtility.convertHexToColor(colorInHex);
        variableColorBuilder.setColorToVary(variableColor);
    }

    private void readMask(Element association, VariableColorBuilder variableColorBuilder) {
        Element maskElement = association.getChild("map-mask", CJVSerializer.XMLNS);
        if (maskElement == null) return;
        // The map-mask element holds the mask rectangle, read by ReaderHelper, and a serialized
        // mask string in its mask attribute; that string fills a Mask of that position and size.
        Rectangle maskBounds = readerHelper.readRectangle(maskElement);
        String mask = maskElement.getAttributeValue("mask");

        Mask variableColorMask = new Mask(maskBounds.x, maskBounds.y, maskBounds.width, maskBounds.height);
        variableColorMask.serializeIn(mask);
        variableColorBuilder.setMask(variableColorMask);
    }

    private void readCustomVariableColorExpression(Element association, VariableColorBuilder variableColorBuilder) {
        String customExpression = association.getAttributeValue("user-defined-expression");
        // The attribute is passed through even when it is absent, so in that case the builder's
        // expression is null.
        variableColorBuilder.setCustomVariableColorExpression(customExpression);
    }

}
