/*
 * A counter that falls after its throughput calculator is created gives a rate of 0, not a
 * negative rate.
 */
package com.callazo.green.comm.statistics;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Rates the stack reports from its counters. */
class CounterThroughputCalculatorTest
{
    @Test
    void aCountBelowThePreviousOneGivesNoRate() throws Exception
    {
        // The count is 2 when the calculator is made and 1 afterwards. The 20 ms sleep lets some
        // time pass before the rate per 1000 units is asked for.
        DefaultCounter counter = new DefaultCounter("queue.put", null);
        counter.inc();
        counter.inc();
        CounterThroughputCalculator rate = new CounterThroughputCalculator(counter);
        counter.dec();
        Thread.sleep(20);
        assertEquals(0, rate.getRatePerUnit(1000));
    }
}
