/*
 * Represents an object type by name, with two shared constants, analog and binary. getType maps a
 * name string back to one of those constants, and the name also serves as the key for localized
 * text.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * The type of a newly created object on a logic sheet, or within the logic, e.g. calculations
 *
 */
public class Type {
    //============================================
    //--------------------------------------------
    // General types
    //--------------------------------------------
    //============================================
    public static final Type ANALOG = new Type("analog");
    public static final Type BINARY = new Type("binary");
    private String name;

    public Type(String name) {
        this.name = name;
    }

    /**
     * Returns the shared constant, so callers can compare with ==; a new Type built with the same
     * name is a separate object. Null or any other name throws RuntimeException.
     */
    public static Type getType(String type) {
        if (Type.ANALOG.toString().equals(type)) {
            return ANALOG;
        }
        if (Type.BINARY.toString().equals(type)) {
            return BINARY;
        }
                    throw new RuntimeException("Type.getType called with unknown type: '" + type + "'");
    }

    @Override
    public String toString() {
        return name;
    }

    public String toString(LanguageInfo languageInfo) {
        // The stored name is used as the text key.
        return languageInfo.getText(name);
    }
}
