package com.callazo.green.comm.ccn;

/**
 * The header entry of a CCN table as listed by a device: the table type code, its instance, its
 * name and the number of the block that holds its data.
 */
public class CcnHeader
{
    /**
     * Immutable: every field is set once, by the constructor.
     */
    private final int type;
    private final int instance;
    private final String name;
    private final int blockNumber;

    public CcnHeader(int type, int instance, String name, int blockNumber)
    {
        this.type = type;
        this.instance = instance;
        this.name = name;
        this.blockNumber = blockNumber;
    }

    public int getType()
    {
        return type;
    }

    public int getInstance()
    {
        return instance;
    }

    public String getName()
    {
        return name;
    }

    public int getBlockNumber()
    {
        return blockNumber;
    }

    @Override
    public String toString()
    {
        // E.g. "NAME (type 5, instance 1)".
        return name + " (type " + type + ", instance " + instance + ")";
    }
}
