package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * Binary network output: keeps the value on its single binary input in present_value, the value
 * written to the point at its address field.
 */
public class MbBNOx1 extends Microblock
{
    public boolean present_value;     // the value written to the network

    @Override
    public void execute(MicroblockExecutionEnvironment exec)
    {
        // Overwritten every pass. It is false before the first pass.
        present_value = exec.consumeDigitalWire();
    }
}
