package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.CJContainer;

/**
 * A CCN message addressed to a device: destination bus and element, table type, block number and
 * table instance, and the data block to send (for writes) or received (for reads).
 */
public class CcnContainer extends CJContainer
{
    private final int bus;
    private final int element;
    private final int type;
    private final int blockNumber;
    private final int instance;
    /**
     * The only mutable field; writeTableBlock sends this block, so it must be set before a write
     * request.
     */
    private CcnBlock block;

    /**
     * Bus, element, block number and instance are sent as one byte each and the type as two, so
     * only their low 8 or 16 bits reach the device.
     */
    public CcnContainer(int bus, int element, int type, int blockNumber, int instance)
    {
        this.bus = bus;
        this.element = element;
        this.type = type;
        this.blockNumber = blockNumber;
        this.instance = instance;
    }

    public int getBus()
    {
        return bus;
    }

    public int getElement()
    {
        return element;
    }

    public int getType()
    {
        return type;
    }

    public int getBlockNumber()
    {
        return blockNumber;
    }

    public int getInstance()
    {
        return instance;
    }

    public CcnBlock getBlock()
    {
        return block;
    }

    public void setBlock(CcnBlock block)
    {
        this.block = block;
    }

    @Override
    public String toString()
    {
        return "CcnContainer[" + bus + "," + element + " type=" + type + " block=" + blockNumber + " instance=" + instance + "]";
    }
}
