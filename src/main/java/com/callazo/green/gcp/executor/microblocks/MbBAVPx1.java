package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * BACnet analog value parameter: a value set by the user (its relinquish default, kept in
 * locked_value) that the block puts on its single analog output.
 */
public class MbBAVPx1 extends Microblock
{
    public float locked_value;      // the parameter value ("Relinquish_Default")
    public float present_value;     // value put on the output in the last pass

    @Override
    public void execute(MicroblockExecutionEnvironment exec)
    {
        // Copied each pass, so a change to locked_value made between passes shows on the next
        // pass.
        present_value = locked_value;
        exec.provideAnalogWire(present_value);
    }
}
