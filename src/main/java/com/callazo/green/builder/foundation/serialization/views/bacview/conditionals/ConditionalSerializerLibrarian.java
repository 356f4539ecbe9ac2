/*
 * Sends conditional serialization to per-type serializers held in two maps that the constructor
 * fills once. cjvNameMap maps a type string to its serializer, and classNameMap maps a conditional
 * class to that string. Reading finds the serializer by the element's type attribute. Writing
 * finds it by the object's runtime class, then stamps the type attribute on the element it
 * produces. In either direction, a missing serializer ends in a RuntimeException. Only
 * ShowHideConditionalSerializer is registered, under its getType value.
 */
package com.callazo.green.builder.foundation.serialization.views.bacview.conditionals;

import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.view.bacview.conditionals.Conditional;
import com.callazo.green.builder.foundation.view.bacview.conditionals.ShowHideConditional;

import java.util.HashMap;

import org.jdom.Element;

public class ConditionalSerializerLibrarian {

    private HashMap<String, ConditionalSerializer> cjvNameMap = new HashMap<String, ConditionalSerializer>();
    private HashMap<Class, String> classNameMap = new HashMap<Class, String>();

    public ConditionalSerializerLibrarian() {
        initializeMaps();
    }

    /**
     * A new serializer needs entries in both maps: a class missing from classNameMap cannot be
     * written, and a type missing from cjvNameMap cannot be read.
     */
    private void initializeMaps() {
        ConditionalSerializer serializer;

        serializer = new ShowHideConditionalSerializer();
        classNameMap.put(ShowHideConditional.class, serializer.getType());
        cjvNameMap.put(serializer.getType(), serializer);
    }

    /**
     * Matches the exact runtime class, so a subclass of a registered class is not found. An
     * unknown class gives a null type, the second lookup then returns null, and the caller throws.
     */
    private ConditionalSerializer getConditionalSerializer(Class conditionalClass) {
        String type = classNameMap.get(conditionalClass);
        return getConditionalSerializer(type);
    }

    private ConditionalSerializer getConditionalSerializer(String conditionalType) {
        return cjvNameMap.get(conditionalType);
    }

    public Conditional serializeIn(Element conditionalElement) {
        String type = CJVSerializer.getAttributeValue(conditionalElement, "type");
        ConditionalSerializer conditionalSerializer = getConditionalSerializer(type);
        if (conditionalSerializer != null) {
            return conditionalSerializer.serializeIn(conditionalElement);
        } else {
            throw new RuntimeException("Serializer not found for conditional type - '" + type + "'!");
        }
    }

    public Element serializeOut(Element parentElement, Conditional conditional) {
        ConditionalSerializer conditionalSerializer = getConditionalSerializer(conditional.getClass());
        if (conditionalSerializer != null) {
            Element conditionalElement = conditionalSerializer.serializeOut(parentElement, conditional);
            // Set here rather than by each serializer, so every written conditional carries the
            // same string that later selects its reader.
            CJVSerializer.setAttributeValue(conditionalElement, "type", conditionalSerializer.getType());
            return conditionalElement;
        } else {
            throw new RuntimeException("Serializer not found for conditional class '" + conditional.getClass().getName() + "'!");
        }
    }

}
