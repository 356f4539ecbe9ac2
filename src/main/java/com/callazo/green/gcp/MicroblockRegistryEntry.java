package com.callazo.green.gcp;

/**
 * One entry of the MicroblockRegistry: the class name that executes the block and the descriptor
 * strings of its input and output slots ('-' empty, 'D' digital, anything else analog).
 */
class MicroblockRegistryEntry
{
    /**
     * Name of the class that executes the block. MbDisplay is shared by many network object
     * blocks.
     */
    final String execName;
    /**
     * One character per input slot, in slot order.
     */
    final String inputDescriptors;
    final String outputDescriptors;

    MicroblockRegistryEntry(String execName, String inputDescriptors, String outputDescriptors)
    {
        this.execName = execName;
        this.inputDescriptors = inputDescriptors;
        this.outputDescriptors = outputDescriptors;
    }
}
