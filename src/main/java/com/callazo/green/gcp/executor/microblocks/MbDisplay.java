package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * The network object blocks (analog, binary and multi-state inputs, outputs and values,
 * schedules, trends, calendars and the like) share this execution name. The registry gives them
 * no wires, so a pass does no work on the wires.
 */
public class MbDisplay extends Microblock
{
    /**
     * Must stay empty: with no wires in the registry there is nothing to consume or provide.
     */
    @Override
    public void execute(MicroblockExecutionEnvironment exec)
    {
        // nothing to execute; wires are neither consumed nor provided
    }
}
