/*
 * Reads and writes variable image decorators, which hold a target path plus a true image and a
 * false image. Images are stored in XML as IDs and resolved to image objects through the ImageLord
 * given to the constructor. read looks up both IDs. write takes the IDs from the images and checks
 * that the ImageLord resolves both before writing them. The tag written is the fixed name
 * "variable-image-decoration", not one taken from the component.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.readerwriters;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.ImageLord;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.decorator.VariableImageDecorator;

import java.awt.Point;

import org.jdom.Element;

public class VariableImageDecoratorReaderWriter implements DecoratorDomReaderWriter
{
    /**
     * Source of image objects by ID. It is used for lookup when reading and as a check when
     * writing.
     */
    private ImageLord imageLord;

    public VariableImageDecoratorReaderWriter(ImageLord imageLord)
    {
        this.imageLord = imageLord;
    }

    public DecoratorComponent read(Element decoratorElement)
    {
        int x = JDomUtility.getAttributeAsInt(decoratorElement, "origin-x", -1);
        int y = JDomUtility.getAttributeAsInt(decoratorElement, "origin-y", -1);
        String expression = decoratorElement.getAttributeValue("target-path");
        String attribute = decoratorElement.getAttributeValue("target-attribute");
        Path path = new PathInstance(expression, attribute);
        String trueImage = decoratorElement.getAttributeValue("true-image");
        String falseImage = decoratorElement.getAttributeValue("false-image");
        VariableImageDecorator decoratorComponent = new VariableImageDecorator();
        decoratorComponent.setExpression(path);
        decoratorComponent.setOrigin(x, y);
        // Each ID is looked up as-is, and whatever ImageLord returns for a missing or unknown ID
        // goes to the decorator unchanged.
        decoratorComponent.setTrueImage(imageLord.getImage(trueImage));
        decoratorComponent.setFalseImage(imageLord.getImage(falseImage));
        return decoratorComponent;
    }

    public void write(DecoratorComponent decoratorComponentOriginal, Element parentElement)
    {
        VariableImageDecorator decoratorComponent = (VariableImageDecorator) decoratorComponentOriginal;
        // This tag name is fixed, unlike the other reader-writers, which use the component's
        // getName.
        Element decoratorElement = new Element("variable-image-decoration");
        parentElement.addContent(decoratorElement);

        Point origin = decoratorComponent.getOrigin();
        decoratorElement.setAttribute("origin-x", Integer.toString(origin.x));
        decoratorElement.setAttribute("origin-y", Integer.toString(origin.y));
        Path path = decoratorComponent.getExpression();
        decoratorElement.setAttribute("target-path", path.getPath());
        decoratorElement.setAttribute("target-attribute", path.getAttribute());
        String trueImage = decoratorComponent.getTrueImage().getID();
        String falseImage = decoratorComponent.getFalseImage().getID();

        // Both IDs must be non-null and resolvable through imageLord. If either check fails, a
        // RuntimeException is thrown after the element, origin and path attributes have already
        // been added to the parent.
        if (trueImage == null || falseImage == null || imageLord.getImage(trueImage) == null || imageLord.getImage(falseImage) == null)
        {
            throw new RuntimeException("Cannot write out variable image decorator correctly. Unknown images.");
        }
        
        decoratorElement.setAttribute("true-image", decoratorComponent.getTrueImage().getID());
        decoratorElement.setAttribute("false-image", decoratorComponent.getFalseImage().getID());
    }
}
