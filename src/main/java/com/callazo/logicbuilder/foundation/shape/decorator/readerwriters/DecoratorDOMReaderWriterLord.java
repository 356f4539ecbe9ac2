/*
 * Turns a shape's decorators to and from JDOM elements by sending each one to a reader-writer
 * chosen by name. The constructor fills a name-to-reader-writer map that covers ten decorator
 * kinds; this map is the only state, and both directions use it. Reading takes the element name of
 * each child of "decorators". Writing takes the decorator's getName(), and a complex layout
 * recurses into its sections. The static alignment helpers convert between alignment words and the
 * ints 0 to 4.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.readerwriters;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.shape.ComplexLayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.ImageLord;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorContainer;

import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

public class DecoratorDOMReaderWriterLord {
    /**
     * Keys are element names on read and decorator names on write, so each reader-writer must
     * write an element whose name is its own key, or the element cannot be read back.
     */
    private HashMap<String, DecoratorDomReaderWriter> readerWriterHashMap = new HashMap<String, DecoratorDomReaderWriter>();

    public DecoratorDOMReaderWriterLord(ImageLord imageLord, ChoiceLord choiceLord) {
        equateReaderWritersAndDecorators(imageLord, choiceLord);
    }

    /**
     * Reader-writers for images get the ImageLord and those for choices get the ChoiceLord. Each
     * entry is a single instance shared by every read and write.
     */
    private void equateReaderWritersAndDecorators(ImageLord imageLord, ChoiceLord choiceLord) {
        readerWriterHashMap.put("image-decoration",
            new StaticImageDecoratorReaderWriter(imageLord));

        readerWriterHashMap.put("text-decoration",
            new StaticTextDecoratorReaderWriter());
        
        readerWriterHashMap.put("variable-image-decoration",
            new VariableImageDecoratorReaderWriter(imageLord));

        readerWriterHashMap.put("variable-text-decoration",
            new VariableTextDecoratorReaderWriter());

        readerWriterHashMap.put("specific-color-block",
            new SpecificColorBlockDecoratorReaderWriter());
        readerWriterHashMap.put("dynamic-color-block",
            new DynamicColorBlockDecoratorReaderWriter());
        readerWriterHashMap.put("variable-color-block",
            new VariableColorBlockDecoratorReaderWriter());

        readerWriterHashMap.put("choice-list-text-decoration",
            new ChoiceListTextDecoratorReaderWriter(choiceLord));

        readerWriterHashMap.put("binary-decoration",
            new BinaryDecoratorReaderWriter(choiceLord));

        readerWriterHashMap.put("locked-microblock-decoration",
            new LockedMicroblockDecoratorReaderWriter(imageLord));

    }

    /**
     * A shape with no "decorators" child simply has no decorators. Children are read in document
     * order and added to the container in that order.
     */
    public void readDecorators(DecoratorContainer decoratorContainer, Element shapeElement) {
        Element decoratorElement = shapeElement.getChild("decorators");
        if (decoratorElement == null) return;

        Iterator iterator = decoratorElement.getChildren().iterator();

        while(iterator.hasNext()) {
            Element element = (Element) iterator.next();

            readSingleDecoratorElement(decoratorContainer, element);
        }
    }

    private void readSingleDecoratorElement(DecoratorContainer decoratorContainer, Element element) {
        String name = element.getName();

        // An unknown element name stops the whole read with an exception instead of being skipped.
        DecoratorDomReaderWriter readerWriter = readerWriterHashMap.get(name);
        if (readerWriter == null) {
            throw new RuntimeException("Unable to read unknown decorator: "+name);
        }

        // A null result is treated differently from an unknown name: it is reported on standard
        // output and skipped, and the remaining decorators are still read.
        DecoratorComponent decoratorComponent = readerWriter.read(element);
        if (decoratorComponent != null ) {
            decoratorContainer.addDecoratorComponent(decoratorComponent);
        } else {
            System.out.println("Unable to read decorator: "+name);
        }
    }

    /**
     * For a ComplexLayoutDefinition, nothing is written for the container itself. Each section is
     * written through this same method into the same parent, so the parent can get one
     * "decorators" element per section that has decorators.
     */
    public void writeDectorators(DecoratorContainer decoratorContainer, Element parentOfDecorators) {
        if (decoratorContainer instanceof ComplexLayoutDefinition) {
            //complex shapes write the decorators of every section into the same parent element
            writeOutComplexDecoratorsOfComplexShapes((ComplexLayoutDefinition) decoratorContainer, parentOfDecorators);

        } else {
            Element decorationsElement = new Element("decorators");
            // The element is attached only when at least one decorator was written. An empty
            // container therefore leaves no "decorators" element, which readDecorators treats as
            // having none.
            boolean hadAnyChildren = false;

            Iterator iterator = decoratorContainer.decoratorIterator();
            while(iterator.hasNext()) {
                DecoratorComponent decoratorComponent = (DecoratorComponent)iterator.next();

                processSingleDecoratorElement(decoratorComponent, decorationsElement);
                hadAnyChildren = true;
            }

            if (hadAnyChildren) {
                parentOfDecorators.addContent(decorationsElement);
            }
        }
    }

    private void writeOutComplexDecoratorsOfComplexShapes(ComplexLayoutDefinition complexLayoutDefinition, Element parentOfDecorators) {
        Iterator iterator = complexLayoutDefinition.layoutDefinitionIterator();

        while(iterator.hasNext()) {
            LayoutDefinition layoutDefinition = (LayoutDefinition) iterator.next();

            writeDectorators(layoutDefinition, parentOfDecorators);
        }
    }

    /**
     * An unknown decorator name throws, which abandons the write partway through the container.
     */
    private void processSingleDecoratorElement(DecoratorComponent decoratorComponent, Element parentElement) {
        String name = decoratorComponent.getName();

        DecoratorDomReaderWriter readerWriter = readerWriterHashMap.get(name);
        if (readerWriter == null) {
            throw new RuntimeException("Unable to write unknown decorator: "+name);
        }

        readerWriter.write(decoratorComponent, parentElement);
    }

    /**
     * Converts an alignment word to its int code, for example "center" gives 2. The match is exact
     * and case-sensitive, so "Center" throws, and a null argument fails with a
     * NullPointerException from equals.
     */
    public static int getAlignment(String alignmentText) {
        if (alignmentText.equals("top")) {
            return 0;
        } else if (alignmentText.equals("bottom")) {
            return 1;
        } else if (alignmentText.equals("center")) {
            return 2;
        } else if (alignmentText.equals("left")) {
            return 3;
        } else if (alignmentText.equals("right")) {
            return 4;
        } else {
            throw new RuntimeException("Unknown alignment: "+alignmentText);
        }
    }

    /**
     * Inverse of getAlignment. For example, 2 gives "center". Any value outside 0 to 4 throws.
     */
    public static String getAlignmentText(int alignment) {
        switch(alignment){
            case 0:
                return "top";
            case 1:
                return "bottom";
            case 2:
                return "center";
            case 3:
                return "left";
            case 4:
                return "right";
            default:
                throw new RuntimeException("Unknown alignment: "+alignment);
        }
    }
}
