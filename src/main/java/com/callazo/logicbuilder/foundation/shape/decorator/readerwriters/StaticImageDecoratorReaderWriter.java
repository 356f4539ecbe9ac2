/*
 * Saves and loads a static image decorator: an image plus an origin. The image is either named in
 * the ImageLord through a "value" attribute or embedded as a "vector-shape" child. read tries the
 * named image first and falls back to the embedded shape. write embeds only an unnamed VectorImage
 * and writes every other image by its ID.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.readerwriters;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.shape.ImageLord;
import com.callazo.logicbuilder.foundation.shape.LBImage;
import com.callazo.logicbuilder.foundation.shape.VectorImage;
import com.callazo.logicbuilder.foundation.shape.VectorShapeReader;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.decorator.StaticImageDecorator;

import org.jdom.Element;

public class StaticImageDecoratorReaderWriter implements DecoratorDomReaderWriter {

    private ImageLord imageLord;

    public StaticImageDecoratorReaderWriter(ImageLord imageLord) {
        this.imageLord = imageLord;
    }

    public DecoratorComponent read(Element decoratorElement) {
        String imageName = decoratorElement.getAttributeValue("value");
        LBImage image = null;
        // With a "value" attribute, only the ImageLord is consulted. The vector-shape child is
        // read only when that attribute is absent.
        if (imageName != null) {
            image = imageLord.getImage(imageName);
        } else {
            //no named image, so the decorator carries its own vector shape
            image = readVectorImage(decoratorElement);
        }

        // Returning null lets DecoratorDOMReaderWriterLord report the decorator and skip it
        // without stopping the read. When the image was meant to be embedded, the printed name is
        // null.
        if (image == null) {
            System.out.println("Unable to locate image: "+imageName);
            return null;
        }

        StaticImageDecorator decoratorComponent = new StaticImageDecorator(image);

        // A missing origin attribute gives -1 for that coordinate.
        int x = JDomUtility.getAttributeAsInt(decoratorElement, "origin-x", -1);
        int y = JDomUtility.getAttributeAsInt(decoratorElement, "origin-y", -1);
        decoratorComponent.setOrigin(x, y);

        return decoratorComponent;
    }

    private LBImage readVectorImage(Element element) {
        Element childShapeElement = element.getChild("vector-shape");
        return VectorShapeReader.read(null, childShapeElement);
    }

    public void write(DecoratorComponent decorator, Element parentElement) {
        StaticImageDecorator decoratorComponent = (StaticImageDecorator) decorator;
        Element element = new Element(decoratorComponent.getName());
        parentElement.addContent(element);

        element.setAttribute("origin-x", Integer.toString(decoratorComponent.getOrigin().x));
        element.setAttribute("origin-y", Integer.toString(decoratorComponent.getOrigin().y));

        // The class is compared exactly, so a subclass of VectorImage without an ID goes to the
        // branch that writes the "value" attribute. Only an image that is exactly a VectorImage is
        // embedded, and it is written under the child name that readVectorImage looks for.
        if (decoratorComponent.getImageID() == null &&
            decoratorComponent.getImage().getClass().equals(VectorImage.class)) {
            VectorShapeReader.write(element, (VectorImage) decoratorComponent.getImage(), "vector-shape");
        } else {
            element.setAttribute("value", decoratorComponent.getImageID());
        }
    }    
}
