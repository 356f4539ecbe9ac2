/*
 * Saves and loads a fixed-color block: a rectangle, a path made of a target path and attribute,
 * and one color. Geometry and path are plain attributes. The color is handled by the
 * MicroblockShapeReader.readColor and MicroblockShapeWriter.writeColor pair, so its encoding is
 * whatever those two helpers share. write uses the same attribute names that read expects.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.readerwriters;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.MicroblockShapeReader;
import com.callazo.logicbuilder.foundation.shape.MicroblockShapeWriter;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.decorator.special.SpecificColorBlockDecorator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import org.jdom.Element;

public class SpecificColorBlockDecoratorReaderWriter implements DecoratorDomReaderWriter {
    @Override
    public DecoratorComponent read(Element decoratorElement) {
        // A missing geometry attribute defaults to -1, for example a block with no "height" is -1
        // tall.
        int x = JDomUtility.getAttributeAsInt(decoratorElement, "origin-x", -1);
        int y = JDomUtility.getAttributeAsInt(decoratorElement, "origin-y", -1);
        int width = JDomUtility.getAttributeAsInt(decoratorElement, "width", -1);
        int height = JDomUtility.getAttributeAsInt(decoratorElement, "height", -1);

        String expression = decoratorElement.getAttributeValue("target-path");
        String attribute = decoratorElement.getAttributeValue("target-attribute");
        Path path = new PathInstance(expression, attribute);

        // The color encoding is left to the shared shape reader, so it changes together with
        // writeColor in the write method.
        Color color = MicroblockShapeReader.readColor(decoratorElement);

        return new SpecificColorBlockDecorator(
            new Rectangle(x,y,width,height), color, path);
    }

    @Override
    public void write(DecoratorComponent decorator, Element parentElement) {
        SpecificColorBlockDecorator decoratorComponent = (SpecificColorBlockDecorator) decorator;
        // The decorator's getName() must equal the "specific-color-block" map key, or the element
        // cannot be read back.
        Element decoratorElement = new Element(decoratorComponent.getName());

        parentElement.addContent(decoratorElement);

        Point origin = decoratorComponent.getOrigin();
        decoratorElement.setAttribute("origin-x", Integer.toString(origin.x));
        decoratorElement.setAttribute("origin-y", Integer.toString(origin.y));

        Dimension size = decoratorComponent.getSize();
        decoratorElement.setAttribute("width", Integer.toString(size.width));
        decoratorElement.setAttribute("height", Integer.toString(size.height));

        Path path = decoratorComponent.getExpression();
        decoratorElement.setAttribute("target-path", path.getPath());
        decoratorElement.setAttribute("target-attribute", path.getAttribute());

        // The saved color is getOnColor(), and read passes it back into the constructor's color
        // argument.
        MicroblockShapeWriter.writeColor(decoratorElement, decoratorComponent.getOnColor());
    }
}
