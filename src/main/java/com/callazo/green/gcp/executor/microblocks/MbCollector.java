package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * Has no wires and does no work, so execute is a no-op.
 */
public class MbCollector extends Microblock
{
    @Override
    public void execute(MicroblockExecutionEnvironment exec)
    {
        // nothing to execute for a collector block
    }
}
