package com.callazo.green.gcp;

/**
 * One connection point (nib) of a microblock: an analog or digital input or output, with its
 * number among the inputs or outputs and the slot it takes on the block.
 */
public interface NibDescriptor {

    /**
     * Inputs and outputs are numbered apart, so a number names a nib only together with this flag.
     */
    public boolean isOutput();

    public boolean isDigital();

    /**
     * Counts from 1 within the block's inputs or within its outputs.
     */
    public int getNumber();

    /**
     * The slot on the block, which can differ from getNumber.
     */
    public int getPosition();

    /**
     * May be null when the nib was built without a name.
     */
    public String getName();
}
