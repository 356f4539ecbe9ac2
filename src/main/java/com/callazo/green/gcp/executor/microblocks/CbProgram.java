package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * The program's common properties block, first in every compiled program. It takes and gives no
 * wires, so running it does nothing.
 */
public class CbProgram extends Microblock
{
    /**
     * A pass over this block changes no state and touches no wires.
     */
    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
    }
}
