package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * Analog network input: the value read from the point at its address field, kept in
 * present_value (set from outside while simulating), put on its single analog output.
 */
public class MbGAIx1 extends Microblock
{
    public float present_value;     // the value last read from the network

    @Override
    public void execute(MicroblockExecutionEnvironment exec)
    {
        // Put out unchanged. It is 0 until set from outside.
        exec.provideAnalogWire(present_value);
    }
}
