package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.MinutesTimer;

/*
 * LOOK! I have no idea about this one.  This was written based on the
 * pdf's, so the behaviour is a best guess.
 */
public class MbInteg extends Microblock
{
    /**
     * Passed to MinutesTimer.period as an integer number of minutes, with the fraction cut off.
     */
    public float interval;         // amount of time for the interval when to calculate the result
    public float rate;                 // Scaling constant.
    /**
     * These fields hold a running sum and a sample count between periods, despite the names.
     * Because they are public, they are also reachable by name.
     */
    public float averageRate;
    public float rpm;    
    
    private float usage = 0;
    private MinutesTimer timer;
    
    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        // create the timer on the first pass
    	if (timer == null)
    	{
    		timer = new MinutesTimer(exec);
    	}
        
        float input = exec.consumeAnalogWire();
        boolean clear = exec.consumeDigitalWire();
        
        // this can probably be more elegant...
        if (timer.period((int)interval))
        {
        	// Average of the samples divided by rate, e.g. a sum of 50 over 5 samples with rate 2
        	// gives 5. A zero count gives NaN or infinity; NaN is skipped, but infinity would be
        	// added.
        	float result = averageRate/rpm/rate;
        	if (!Float.isNaN(result))
        		usage += result;
        	averageRate = 0;
        	rpm = 0;
        }
        else
        {
        	averageRate += input;
        	// The input sampled on the pass where the period fires is not counted.
        	rpm ++;
        }
        
    	// Checked after accumulation, so clear always wins on the same pass.
    	if (clear)
    	{
    		usage = 0;
    		averageRate = 0;
    		rpm = 0;
    		timer.clear();
    	}

        exec.provideAnalogWire(usage);
    }       
}
