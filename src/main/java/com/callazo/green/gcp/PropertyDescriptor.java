package com.callazo.green.gcp;

/**
 * One exported property of a microblock, such as an OCL parameter, variable or timer.
 */
public interface PropertyDescriptor {

    /**
     * 1 is PARAMETER and 2 is STATUS.
     */
    public int getSpace();

    /**
     * Text form of getSpace.
     */
    public String getSpaceAsString();

    /**
     * 1 is REAL, 2 is BOOL and 3 is UNSIGNED32.
     */
    public int getType();

    /**
     * Text form of getType.
     */
    public String getTypeAsString();

    /**
     * The path by which the property is reached.
     */
    public String getPath();

    /**
     * The initial value as text, or null when none was given.
     */
    public String getValue();

    /**
     * The description, or null when none was given.
     */
    public String getText();
}
