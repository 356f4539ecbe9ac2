package com.callazo.green.gcp.simulator;

/**
 * A live view of one value of a simulated control program (a block property or an output wire),
 * read again on each call.
 */
public interface SimulationValue {
    /**
     * Read again on each call. The object's type depends on the value viewed.
     */
    public Object getValue();
}
