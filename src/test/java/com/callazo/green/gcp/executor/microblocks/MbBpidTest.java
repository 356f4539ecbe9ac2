package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MbBpidTest {

    @Test
    void anInputJustAboveSetpointInsideTheDeadbandHoldsTheOutput() throws Exception {
        MbBpid pid = new MbBpid();
        pid.proportional_gain = 10;
        pid.deadband = 2;
        pid.update_interval = 1000;
        float[] out = new float[1];
        int[] analog = new int[1];
        // go is on, setpoint 50, input 51: error 1 lies inside the deadband of 2
        MicroblockExecutionEnvironment exec = (MicroblockExecutionEnvironment) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MicroblockExecutionEnvironment.class}, (p, m, a) -> switch (m.getName()) {
                    case "consumeDigitalWire" -> true;
                    case "consumeAnalogWire" -> analog[0]++ % 2 == 0 ? 50f : 51f;
                    case "getTimeInSeconds" -> 100L;
                    default -> { out[0] = (Float) a[0]; yield null; }
                });
        // the first pass only resets, the output is published on the pass after the loop update
        for (int i = 0; i < 3; i++)
            pid.execute(exec);
        assertEquals(0f, out[0]);
    }
}
