package com.callazo.green.gcp;

/**
 * Describes a control program: its type name and its microblocks in the order they execute.
 */
public interface ControlProgramDescriptor {

    /**
     * The array order is the execution order. A compiled program starts with its CbProgram block.
     */
    public MicroblockDescriptor[] getBlocksInExecutionOrder();

    public String getControlProgramTypeName();
}
