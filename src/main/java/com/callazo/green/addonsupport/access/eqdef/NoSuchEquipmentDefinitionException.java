package com.callazo.green.addonsupport.access.eqdef;

/**
 * Thrown when no equipment definition exists with the requested name.
 */
public class NoSuchEquipmentDefinitionException extends Exception {
    public NoSuchEquipmentDefinitionException(String name, Throwable cause) {
        // The message is built from the name, e.g. "No equipment definition named 'AHU'".
        super("No equipment definition named '" + name + "'", cause);
    }
}
