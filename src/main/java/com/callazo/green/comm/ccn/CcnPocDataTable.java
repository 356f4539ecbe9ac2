package com.callazo.green.comm.ccn;

/**
 * A data table of a POC definition table: its type is the POC instance type (above 0xFF, the low
 * byte being the definition's type) and its point definitions are in block
 * {@link #getDataBlockNumber}, its values in the block after it.
 */
public class CcnPocDataTable extends CcnTable
{
    private final CcnPocDefTable definition;
    private final int dataBlockNumber;

    public CcnPocDataTable(CcnPocDefTable definition, CcnHeader header, int dataBlockNumber)
    {
        // Service, bus and element come from the definition table, so both address the same
        // device. The instance comes from the data table's own header.
        super(definition.getService(), header, definition.getBus(), definition.getElement(), header.getInstance());
        this.definition = definition;
        this.dataBlockNumber = dataBlockNumber;
    }

    public CcnPocDefTable getDefinitionTable()
    {
        return definition;
    }

    public int getDataBlockNumber()
    {
        return dataBlockNumber;
    }

    @Override
    protected int getDefinitionBlock()
    {
        return dataBlockNumber;
    }

    @Override
    protected int getValueBlock()
    {
        // Values are in the block after the definitions. With data block 5, definitions are read
        // from block 5 and values from block 6.
        return dataBlockNumber + 1;
    }

    /** Returns the type of the data table (the POC instance type). */
    public int getDataTableType()
    {
        return getType();
    }
}
