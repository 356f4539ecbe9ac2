package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * Binary network output with an enable input: the value on the first input is taken into
 * present_value only while the second input (input_enable) is on.
 */
public class MbBNO2x1 extends MbBNOx1
{
    public boolean input_enable;     // the enable input in the last pass

    @Override
    public void execute(MicroblockExecutionEnvironment exec)
    {
        // Both inputs are consumed every pass, in slot order, even while disabled.
        boolean value = exec.consumeDigitalWire();
        input_enable = exec.consumeDigitalWire();
        // While disabled present_value keeps its last enabled value, false before any.
        if (input_enable)
            present_value = value;
    }
}
