/*
 * Maps a VariableColorBlockDecorator to and from a JDOM element holding its bounds and a target
 * path. read builds a Rectangle from origin-x, origin-y, width and height, and a PathInstance from
 * target-path and target-attribute, then passes both to the constructor. write emits the same six
 * attributes under the tag name reported by the component.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.readerwriters;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.decorator.special.VariableColorBlockDecorator;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import org.jdom.Element;

public class VariableColorBlockDecoratorReaderWriter implements DecoratorDomReaderWriter
{
    public DecoratorComponent read(Element decoratorElement)
    {
        // Each missing coordinate or size defaults to -1. An element without any of them yields
        // Rectangle(-1, -1, -1, -1).
        int x = JDomUtility.getAttributeAsInt(decoratorElement, "origin-x", -1);
        int y = JDomUtility.getAttributeAsInt(decoratorElement, "origin-y", -1);
        int width = JDomUtility.getAttributeAsInt(decoratorElement, "width", -1);
        int height = JDomUtility.getAttributeAsInt(decoratorElement, "height", -1);
        String expression = decoratorElement.getAttributeValue("target-path");
        String attribute = decoratorElement.getAttributeValue("target-attribute");
        // JDOM returns null for an absent attribute, and that null is passed straight into
        // PathInstance.
        Path path = new PathInstance(expression, attribute);
        return new VariableColorBlockDecorator(new Rectangle(x,y,width,height), path);
    }

    public void write(DecoratorComponent decoratorComponentOriginal, Element parentElement)
    {
        VariableColorBlockDecorator decoratorComponent = (VariableColorBlockDecorator) decoratorComponentOriginal;

        // The tag name comes from the component, matching the other reader-writers that use
        // getName.
        Element decoratorElement = new Element(decoratorComponent.getName());
        parentElement.addContent(decoratorElement);

        Point origin = decoratorComponent.getOrigin();
        decoratorElement.setAttribute("origin-x", Integer.toString(origin.x));
        decoratorElement.setAttribute("origin-y", Integer.toString(origin.y));

        // The size is written as width and height so read can rebuild the same Rectangle together
        // with the origin.
        Dimension size = decoratorComponent.getSize();
        decoratorElement.setAttribute("width", Integer.toString(size.width));
        decoratorElement.setAttribute("height", Integer.toString(size.height));

        Path path = decoratorComponent.getExpression();
        decoratorElement.setAttribute("target-path", path.getPath());
        decoratorElement.setAttribute("target-attribute", path.getAttribute());
    }
}
