package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * Binary network input with primary and secondary addresses: the value on the first output, and
 * on the second whether the value read is valid.
 */
public class MbGBI2x1 extends MbGBIx1
{
    public boolean valid = true;     // false while the network read fails

    @Override
    public void execute(MicroblockExecutionEnvironment exec)
    {
        // The value goes on the first output, then the valid flag on the second.
        super.execute(exec);
        exec.provideDigitalWire(valid);
    }
}
