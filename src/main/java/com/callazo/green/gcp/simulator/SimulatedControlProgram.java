package com.callazo.green.gcp.simulator;

import com.callazo.green.gcp.executor.ControlProgram;

/**
 * A control program run by a Simulator, which can hand out live views of its block properties and
 * output wires.
 */
public interface SimulatedControlProgram extends ControlProgram {

    /**
     * Returns null when no block has that reference name.
     */
    public SimulationValue createPropertySimulationValue(String microblockReferenceName, String GQLExpression) throws Exception;

    /**
     * The value of output wire number nibIndex (counting from 1) of the block.
     */
    public SimulationValue createWireSimulationValue(String microblockReferenceName, int nibIndex) throws Exception;
}
