package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters;

import com.callazo.logicbuilder.foundation.XPathPropertyHeritage;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Saves a definition's default property values as "property" elements under a "DIR" element named
 * by the definition.
 */
public class MicroblockDefaultsReaderWriter {

    /**
     * Reading only indexes the raw element by reference name for later use. A repeated name
     * replaces the earlier element.
     */
    public void read(final Element objectElement, HashMap<String, Element> defaultsHashMap, final SerializeErrorInteraction serializeErrorInteraction) {
        String definitionName = objectElement.getAttributeValue("reference-name");
        defaultsHashMap.put(definitionName, objectElement);
    }

    //Note on serialization of default values
    //Each written out property attribute is stored as a "property" element in the xml
    public void write(Element parentElement, Object objectToWrite, final SerializeErrorInteraction serializeErrorInteraction) {
        final MicroblockDefinition definition = (MicroblockDefinition) objectToWrite;

        final Element defaultsElement = new Element("DIR");
        defaultsElement.setAttribute("reference-name", definition.getDefinitionName());
        parentElement.addContent(defaultsElement);


        // The visitor always returns true, so every property is visited. Only names
        // MicroblockReaderWriter treats as written out are saved.
        definition.visitProperties(new MicroblockDefinition.PropertyVisitor() {
            public boolean visitProperty(ImmutableProperty immutableProperty) {
                if (MicroblockReaderWriter.isWrittenOutProperty(immutableProperty.getName()))
                    writeOutDefaultPropertyAttributes(defaultsElement, immutableProperty);
                return true;
            }
        });
    }

    private void writeOutDefaultPropertyAttributes(Element parentElement, ImmutableProperty property) {
        List attributes = property.getAttributeNames();
        Iterator attribIter = attributes.iterator();
        // Each saved attribute is addressed by the XPath built from the property's heritage
        // together with the attribute name.
        XPathPropertyHeritage xPathPropertyHeritage = new XPathPropertyHeritage(false);
        property.visitHeritage(xPathPropertyHeritage);
        String expression = xPathPropertyHeritage.getXPath();

        while (attribIter.hasNext()) {
            String attribute = (String) attribIter.next();
            // Values are trimmed, so surrounding whitespace is never stored and the choice check
            // uses the trimmed text.
            String value = property.getAttribute(attribute).trim();
            if (shouldWriteOut(property, attribute, value)) {
                Element element = createPathElement("property", expression, attribute, value);
                parentElement.addContent(element);
            }
        }
    }

    /**
     * This method determines which values should be written out to the serialized form.
     * By default, all values should be written out. However if a definition value is
     * undefined for a user editable choice value then don't write out a value.
     *
     * @param property  the property being written out
     * @param attribute the name of the attribute
     * @param value     the trimmed attribute value
     * @return true if the value should be written out
     */
    private boolean shouldWriteOut(ImmutableProperty property, String attribute, String value) {
        // Only a "value" attribute is ever skipped. This happens when the property has a
        // "definition" attribute and user-editable choices that contain no such value.
        if (attribute.equals("value"))
            if (property.getAttribute("definition") != null)
                if (property.getChoices() != null)
                    if (property.getChoices().isUserEditable())
                        if (property.getChoices().getChoice(value) == null)
                            return false;
        return true;
    }

    private Element createPathElement(String name, String path, String attribute, String value) {
        Element element = new Element(name);
        element.setAttribute("target-path", path);
        element.setAttribute("target-attribute", attribute);
        element.setAttribute("value", value);
        return element;
    }
}
