/*
 * Saves and loads a dynamic color block: a rectangle, a path made of a target path and attribute,
 * and a true and a false color. Each color carries a flag saying whether it is a path. read builds
 * the rectangle and path from attributes, then sets the colors and flags. write emits the same
 * attribute names, so a written element reads back with the same values.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.readerwriters;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.decorator.special.DynamicColorBlockDecorator;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import org.jdom.Element;

public class DynamicColorBlockDecoratorReaderWriter implements DecoratorDomReaderWriter {
    @Override
    public DecoratorComponent read(Element decoratorElement) {
        // A missing geometry attribute falls back to -1. For example, an element with no "width"
        // gives a rectangle that is -1 wide.
        int x = JDomUtility.getAttributeAsInt(decoratorElement, "origin-x", -1);
        int y = JDomUtility.getAttributeAsInt(decoratorElement, "origin-y", -1);
        int width = JDomUtility.getAttributeAsInt(decoratorElement, "width", -1);
        int height = JDomUtility.getAttributeAsInt(decoratorElement, "height", -1);
        String expression = decoratorElement.getAttributeValue("target-path");
        String attribute = decoratorElement.getAttributeValue("target-attribute");
        // Both strings may be null if the attributes are missing. They go into PathInstance as
        // they are.
        Path path = new PathInstance(expression, attribute);

        String trueColor = decoratorElement.getAttributeValue("true-color");
        String trueColorIsPath = decoratorElement.getAttributeValue("true-color-is-path");

        String falseColor = decoratorElement.getAttributeValue("false-color");
        String falseColorIsPath = decoratorElement.getAttributeValue("false-color-is-path");

        DynamicColorBlockDecorator decoratorComponent =
            new DynamicColorBlockDecorator(new Rectangle(x,y,width,height), path);

        decoratorComponent.setTrueColor(trueColor);
        // Boolean.parseBoolean returns true only for "true" in any letter case. A missing or
        // misspelled flag becomes false, and the color is then used as it is rather than as a
        // path.
        decoratorComponent.setTrueColorIsPath(Boolean.parseBoolean(trueColorIsPath));

        decoratorComponent.setFalseColor(falseColor);
        decoratorComponent.setFalseColorIsPath(Boolean.parseBoolean(falseColorIsPath));
        
        return decoratorComponent;
    }

    @Override
    public void write(DecoratorComponent decorator, Element parentElement) {
        DynamicColorBlockDecorator decoratorComponent = (DynamicColorBlockDecorator) decorator;
        // The element takes the decorator's own name, which must equal the "dynamic-color-block"
        // map key for the element to be read back.
        Element decoratorElement = new Element(decoratorComponent.getName());

        parentElement.addContent(decoratorElement);

        Point origin = decoratorComponent.getOrigin();
        decoratorElement.setAttribute("origin-x", Integer.toString(origin.x));
        decoratorElement.setAttribute("origin-y", Integer.toString(origin.y));

        Dimension size = decoratorComponent.getSize();
        decoratorElement.setAttribute("width", Integer.toString(size.width));
        decoratorElement.setAttribute("height", Integer.toString(size.height));

        // The path and both colors are written as attributes, so the decorator is expected to have
        // a path and both colors set when it is saved.
        Path path = decoratorComponent.getExpression();
        decoratorElement.setAttribute("target-path", path.getPath());
        decoratorElement.setAttribute("target-attribute", path.getAttribute());

        decoratorElement.setAttribute("false-color", decoratorComponent.getFalseColor());
        decoratorElement.setAttribute("false-color-is-path", Boolean.toString(
            decoratorComponent.falseColorIsPath()));

        decoratorElement.setAttribute("true-color", decoratorComponent.getTrueColor());
        decoratorElement.setAttribute("true-color-is-path", Boolean.toString(
            decoratorComponent.trueColorIsPath()));
    }
}
