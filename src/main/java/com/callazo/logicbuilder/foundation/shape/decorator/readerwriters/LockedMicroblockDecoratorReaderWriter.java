/*
 * Saves and loads a locked microblock decorator: a rectangle, a path made of a target path and
 * attribute, and a true and a false image. Images are stored by ID and resolved through the
 * ImageLord given at construction. Before writing the IDs, write checks that both can be resolved
 * through that same ImageLord, so a saved element names only images that read can look up.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.readerwriters;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.ImageLord;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.decorator.special.LockedMicroblockDecorator;

import java.awt.Point;
import java.awt.Rectangle;

import org.jdom.Element;

public class LockedMicroblockDecoratorReaderWriter implements DecoratorDomReaderWriter {
    private ImageLord imageLord;

    public LockedMicroblockDecoratorReaderWriter(ImageLord imageLord) {
        this.imageLord = imageLord;
    }

    @Override
    public DecoratorComponent read(Element decoratorElement) {
        // A missing geometry attribute defaults to -1.
        int x = JDomUtility.getAttributeAsInt(decoratorElement, "origin-x", -1);
        int y = JDomUtility.getAttributeAsInt(decoratorElement, "origin-y", -1);
        int width = JDomUtility.getAttributeAsInt(decoratorElement, "width", -1);
        int height = JDomUtility.getAttributeAsInt(decoratorElement, "height", -1);

        String expression = decoratorElement.getAttributeValue("target-path");
        String attribute = decoratorElement.getAttributeValue("target-attribute");
        Path path = new PathInstance(expression, attribute);

        String trueImage = decoratorElement.getAttributeValue("true-image");
        String falseImage = decoratorElement.getAttributeValue("false-image");

        LockedMicroblockDecorator decoratorComponent =
            new LockedMicroblockDecorator(new Rectangle(x,y,width,height), path);

        // Each image name is looked up in the ImageLord. The decorator gets whatever that lookup
        // returns for the name.
        decoratorComponent.setTrueImage(imageLord.getImage(trueImage));
        decoratorComponent.setFalseImage(imageLord.getImage(falseImage));

        return decoratorComponent;
    }

    @Override
    public void write(DecoratorComponent decorator, Element parentElement) {
        LockedMicroblockDecorator decoratorComponent = (LockedMicroblockDecorator) decorator;
        // The element name is fixed here rather than taken from getName(), and it matches the map
        // key "locked-microblock-decoration".
        Element decoratorElement = new Element("locked-microblock-decoration");

        parentElement.addContent(decoratorElement);

        Point origin = decoratorComponent.getOrigin();
        decoratorElement.setAttribute("origin-x", Integer.toString(origin.x));
        decoratorElement.setAttribute("origin-y", Integer.toString(origin.y));

        Path path = decoratorComponent.getExpression();
        decoratorElement.setAttribute("target-path", path.getPath());
        decoratorElement.setAttribute("target-attribute", path.getAttribute());

        String trueImage = decoratorComponent.getTrueImage().getID();
        String falseImage = decoratorComponent.getFalseImage().getID();

        // The check covers a null ID and an ID the ImageLord no longer knows. In both cases write
        // throws, because read would not be able to turn that ID back into an image.
        if (trueImage == null || falseImage == null ||
            imageLord.getImage(trueImage) == null ||
            imageLord.getImage(falseImage) == null) {
            throw new RuntimeException("Cannot write out locked image decorator correctly. Unknown images.");
        }

        decoratorElement.setAttribute("true-image", decoratorComponent.getTrueImage().getID());
        decoratorElement.setAttribute("false-image", decoratorComponent.getFalseImage().getID());
    }
}
