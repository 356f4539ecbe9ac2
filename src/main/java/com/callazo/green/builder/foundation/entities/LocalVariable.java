/*
 * Holds a named, typed variable, along with helpers for working with lists of them. The type can
 * be set from an enum value or from loosely written text, and it is shown through localized text.
 * Equality and hashing use only the name, while getUniqueName and IsNameInList compare names
 * ignoring case.
 */
package com.callazo.green.builder.foundation.entities;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.Iterator;
import java.util.List;

public class LocalVariable {
    private static final String DEFAULT_VARIABLE_NAME = "variable";

    public enum Type {
        BOOLEAN, INTEGER, REPORTCOLUMN       
    }

    private Type type = Type.BOOLEAN;
    private String name = "";

    public LocalVariable(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public LocalVariable(LocalVariable other) {
        this(other.getType(), other.getName());
    }

    public Type getType() {
        return type;
    }

    /**
     * Returns an empty string when the type is null, since no branch matches.
     */
    public String getTypeAsString(LanguageInfo languageInfo) {
        String typeString = "";

        if (type == Type.BOOLEAN) {
            typeString = languageInfo.getText("local-variables-type-boolean");
        }
        else if (type == Type.INTEGER) {
            typeString = languageInfo.getText("local-variables-type-integer");
        }
        else if (type == Type.REPORTCOLUMN) {
            typeString = languageInfo.getText("local-variables-type-reportcolumn");
        }
        
        return typeString;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Spaces are stripped and case is ignored, so "Report Column" becomes "ReportColumn" and
     * selects REPORTCOLUMN; text matching no type leaves the current type unchanged.
     */
    public void setType(String typeAsString) {
        String testString =  typeAsString.replace(" ", "");

        if (Type.BOOLEAN.name().equalsIgnoreCase(testString)) {
            setType(Type.BOOLEAN);
        }
        else if (Type.INTEGER.name().equalsIgnoreCase(testString)) {
            setType(Type.INTEGER);
        }
        else if (Type.REPORTCOLUMN.name().equalsIgnoreCase(testString)) {
            setType(Type.REPORTCOLUMN);
        }
    }

    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Two variables whose names differ only in case are not equal here, though IsNameInList treats
     * them as the same name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocalVariable)) return false;

        LocalVariable that = (LocalVariable) o;

        return name.equals(that.name);

    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Tries variable1, variable2 and so on, returning the first candidate absent from the list
     * ignoring case. With variable1 and VARIABLE2 present the result is variable3, and an empty
     * list yields variable1.
     */
    public static String getUniqueName(List<LocalVariable> variables) {
        boolean foundName = false;
        String uniqueName = "";
        int nameIndex = 1;

        while (!foundName) {
            uniqueName = DEFAULT_VARIABLE_NAME + Integer.toString(nameIndex);
            nameIndex++;

            if (!IsNameInList(uniqueName, variables)) {
                foundName = true;
            }
        }

        return uniqueName;
    }

    public static boolean IsNameInList(String name, List<LocalVariable> variables) {
        boolean isInList = false;

        // The loop stops at the first match.
        for (Iterator iterator = variables.iterator(); iterator.hasNext() && !isInList;) {
            LocalVariable variable = (LocalVariable) iterator.next();

            isInList = variable.getName().equalsIgnoreCase(name);
        }

        return isInList;
    }

    public String toString() {
        return name;
    }
}
