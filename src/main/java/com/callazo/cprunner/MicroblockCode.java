package com.callazo.cprunner;

/**
 * Provides access to a specific microblock's abstract code's inputs and outputs.
 * 
 */
public interface MicroblockCode
{
    /**
     * Executes this microblock's abstract code.
     */
    void simulate(ControlProgramData controlProgram);

    /**
     * @return the outputLink of the microblock field whose name matches the entries list; null if none found.
     */
    Link getOutputLink(String entries);

    /**
     * Updates the inputs of the abstract code according to the microblock data
     * 
     * @param microblockData microblock data containing the new values of each field's value
     */
    void update(MicroblockData microblockData, ControlProgramData cpData);

    /**
     * @return the reference name for this microblock.
     */
    String getReferenceName();

    /**
     * Initialize links among this microblock's members once all microblocks have been created.
     */
    void initializeInputLinks(ControlProgramData controlProgram);
}
