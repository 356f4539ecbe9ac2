/*
 * Reads and writes binary decorators by overriding three hooks of the variable text reader-writer.
 * createDecorator builds a BinaryDecorator from the shared GlyphLordPlus instance and the
 * ChoiceLord given at construction. postRead fills in three optional paths from child elements,
 * and postWrite writes those paths back as children and renames the element to
 * "binary-decoration". Both hooks cast to BinaryDecorator, so they work only on a decorator of
 * that type, such as the one createDecorator makes.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.readerwriters;

import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.decorator.BinaryDecorator;
import com.callazo.logicbuilder.foundation.shape.decorator.VariableTextDecorator;

import org.jdom.Element;

public class BinaryDecoratorReaderWriter extends VariableTextDecoratorReaderWriter {

    /**
     * Passed to every BinaryDecorator this reader-writer creates.
     */
    private ChoiceLord choiceLord;

    public BinaryDecoratorReaderWriter(ChoiceLord choiceLord) {
        this.choiceLord = choiceLord;
    }

    @Override
    protected VariableTextDecorator createDecorator() {
        return new BinaryDecorator(GlyphLordPlus.getInstance(), choiceLord);
    }

    @Override
    protected void postRead(Element element, VariableTextDecorator decorator) {
        BinaryDecorator decoratorComponent = (BinaryDecorator) decorator;

        // Each link is optional. A missing child gives a null path, and postWrite writes nothing
        // for a null path, so an absent link stays absent after a save and reload.
        decoratorComponent.setActiveTextPath(readPathElement(element, "active-text-link"));
        decoratorComponent.setInactiveTextPath(readPathElement(element, "inactive-text-link"));
        decoratorComponent.setTypePath(readPathElement(element, "type-link"));        
    }

    private Path readPathElement(Element elementParent, String elementName) {
        Element pathElement = elementParent.getChild(elementName);
        if (pathElement == null) {
            return null;
        } else {
            // A missing attribute comes through as null and is passed into PathInstance as it is.
            String path = pathElement.getAttributeValue("target-path");
            String attribute = pathElement.getAttributeValue("target-attribute");

            return new PathInstance(path, attribute);
        }
    }

    @Override
    protected void postWrite(Element element, VariableTextDecorator decorator) {
        BinaryDecorator decoratorComponent = (BinaryDecorator) decorator;


        writeOutPathElement(element, "active-text-link",
            decoratorComponent.getActiveTextPath());
        writeOutPathElement(element, "inactive-text-link",
            decoratorComponent.getInactiveTextPath());
        writeOutPathElement(element, "type-link",
            decoratorComponent.getTypePath());

        // DecoratorDOMReaderWriterLord picks a reader by element name, so this name must stay
        // equal to the key this class is registered under.
        element.setName("binary-decoration");
    }

    private void writeOutPathElement(Element elementParent, String elementName, Path path) {
        // This matches readPathElement, which returns null when the child element is absent.
        if (path == null) {
            return;
        }

        Element element = new Element(elementName);
        elementParent.addContent(element);

        element.setAttribute("target-path", path.getPath());
        element.setAttribute("target-attribute", path.getAttribute());
    }
}
