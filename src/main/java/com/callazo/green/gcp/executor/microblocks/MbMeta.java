package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * The meta block is a little weird.  It seems to be a placeholder in
 * the gcp to allow hiding and pinning groups of microblocks.
 *
 */
public class MbMeta extends Microblock
{
    /**
     * A no-op: this block takes and gives no wires, so it does not shift the wire order of other
     * blocks.
     */
    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        // nothing to execute; wires are neither consumed nor provided
    }
}
