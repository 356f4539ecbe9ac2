package com.callazo.green.xeikon;

import org.jdom.Element;

/**
 * The definition of one object (pic), read from an ObjectDef element of the definition file; it
 * is found by its number or by its name.
 */
class ObjectDef {
    final int number;
    final String name;

    /**
     * @throws NullPointerException if the element has no number or no name attribute
     */
    ObjectDef(Element definition) {
        // The number is trimmed before parsing. Text that is not an integer throws
        // NumberFormatException.
        this.number = Integer.parseInt(definition.getAttributeValue("number").trim());
        this.name = definition.getAttributeValue("name");
        // The assignment above does not dereference the name, so without this check a missing name
        // would pass unnoticed.
        if (name == null)
            throw new NullPointerException("ObjectDef without name");
    }

    public String toString() {
        return number + " " + name;
    }
}
