/*
 * Stats generator whose hooks all return at once, with no timing and nothing passed to an
 * accumulator.
 */
package com.callazo.green.trendframework.statistics;

/*
*  A no op implementation of a stats generator
*/


public class NoOpStatsGeneratorImpl implements StatsGenerator
{

    public NoOpStatsGeneratorImpl()
    {
        // Do nothing
    }

    /**
     * No start time is kept, so start and complete calls may arrive in any order, or unpaired,
     * without the warnings StatsGeneratorImpl prints.
     */
    @Override
    public void readStart(){}

    @Override
    public void readComplete(int numSamples){}

    @Override
    public void insertStart(){}

    @Override
    public void insertComplete(int numSamples){}

    @Override
    public void deleteStart(){}

    @Override
    public void deleteComplete(int numSamples){}

    @Override
    public void aggregationReadSnapshot(int bufferSize){}

    @Override
    public void aggregationInsertSnapshot(int bufferSize){}

}
