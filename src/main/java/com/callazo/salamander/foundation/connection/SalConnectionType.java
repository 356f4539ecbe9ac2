package com.callazo.salamander.foundation.connection;

/**
 * How a SAL is reached: through its authoring database or through a .sal library file.
 */
public enum SalConnectionType {
    DATABASE,
    FILE;

    /**
     * Reads a connection type from its name in any case, e.g. the salamander.properties value.
     * @param name the type name
     * @return the matching type, or FILE when the name is missing or unknown (no database needed)
     */
    public static SalConnectionType getType(String name) {
        if (name != null) {
            for (SalConnectionType type : values()) {
                // Surrounding blanks and case are ignored, e.g. " database " gives DATABASE.
                if (type.name().equalsIgnoreCase(name.trim()))
                    return type;
            }
        }
        // A misspelt name gives FILE without any error.
        return FILE;
    }
}
