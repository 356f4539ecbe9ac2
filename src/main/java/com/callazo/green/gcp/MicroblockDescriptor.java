package com.callazo.green.gcp;

import java.util.List;

/**
 * Describes one microblock of a control program as read from its definition.
 */
public interface MicroblockDescriptor {

    /**
     * Get type name of microblock.
     */
    public String getTypeName();

    /**
     * Get the type name of microblock to use for execution. Usually this is the same as type name.
     */
    public String getExecName();

    /**
     * This is the block's name inside its program, not its type.
     */
    public String getReferenceName();

    /**
     * Same length and order as getDefaultValues.
     */
    public String[] getDefaultExpressions();

    public String[] getDefaultValues();

    public short[] getInputIndexes();

    public byte[] getXdata();

    public int getTop();

    public int getBottom();

    public int getLeft();

    public int getRight();

    public int getNumberOfInputs();

    public int getNumberOfXData();

    /**
     * Counts output nibs, so nib descriptors must be set before this is called.
     */
    public int getNumberOfOutputs();

    public void setNibDescriptors(List<NibDescriptor> nibDescriptors);

    /**
     * Get nib descriptors. Null means not available.
     */
    public NibDescriptor[] getNibDescriptors();

    public PropertyDescriptor[] getPropertyDescriptors();

}
