package com.callazo.green.addonsupport.viewbuilder.view;

/**
 * A variable declared within a view file, given by name and type.
 */
public interface LocalVariable {
    /** Returns the name of the local variable. */
    String getName();

    /** Returns the type of the local variable. */
    String getType();
}
