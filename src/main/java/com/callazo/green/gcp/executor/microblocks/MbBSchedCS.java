package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.NibDescriptor;
import com.callazo.green.gcp.NibDescriptorImpl;
import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.GQLAccessibleBase;
import com.callazo.green.gcp.executor.datatypes.SecondsTimer;

import java.util.ArrayList;
import java.util.List;

/**
 * this is called BSched- the b variant which has ambiguous name of
 * b(ynode) and also b(ehaviour) module.
 * The "CS" isn't clear but possibly meaning is (C)alendar (S)chedule
 */
public class MbBSchedCS extends Microblock
{
	/**
	 * Converts minutes to seconds for the SecondsTimer; sc_togo is in minutes.
	 */
	public static final float MINUTES_MULTIPLIER = 60.0f;
    /**
     * 720 minutes, i.e. 12 hours, used as the initial countdown and as the time reported under
     * external control.
     */
    public static final int DEFAULT_SCHEDULE_TIME = 720;
    
    /**
     * These flags decide which wires exist, so execute and createNibDescriptors must test the same
     * flags in the same order.
     */
    public static class OptionPresentFlags extends GQLAccessibleBase
    {
        public boolean use_tlo_wire_input;          // flag: input wire only exists if tlo is set
        public boolean use_ovrd_stat_wire_output;   // flag: wire only exists if ovrd set
        public boolean use_ext_ctrl_wire_input;     // flag: wire only exists if ext is set
    }

    public OptionPresentFlags option_present_flags = new OptionPresentFlags();

    public boolean sc_onoff;    // scheduler on or off state
    public float sc_togo = DEFAULT_SCHEDULE_TIME;   // Scheduler time remaining (units: minutes) (default 12 hours)
    
    /**
     * Copies from the last pass, used to spot when sc_onoff or sc_togo has been edited. Both start
     * at false and 0.
     */
    private float last_sc_togo;
    private boolean last_sc_onoff;

    private boolean onoff;
    private SecondsTimer timer;
    
    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        float overrideInput = 0;

        boolean externalInput = false;
        boolean commandInput = false;

       
        // Wires must be consumed in the same order as the inputs listed in createNibDescriptors:
        // tlo, then ext, then cmd.
        if (option_present_flags.use_tlo_wire_input)
        {
        	overrideInput = exec.consumeAnalogWire();
        }
        if (option_present_flags.use_ext_ctrl_wire_input)
        {
			externalInput = exec.consumeDigitalWire();
			commandInput = exec.consumeDigitalWire();
        }

        if (!exec.isInitialized())
        {
        	// this is the first time being run
        	onoff = sc_onoff;
        	// The timer exists only after this first-pass branch; every later line assumes it is
        	// not null.
        	timer = new SecondsTimer(exec);
        	timer.set((int)(sc_togo * MINUTES_MULTIPLIER));
    	}
        
        // if sc_onoff or sc_togo have changed (maybe edited), then
        // update onoff and timer
    	if (sc_onoff != last_sc_onoff ||
    		sc_togo != last_sc_togo)
    	{
        	onoff = sc_onoff;
    		timer.set((int)(sc_togo * MINUTES_MULTIPLIER));
    		
    		last_sc_onoff = sc_onoff;
    		last_sc_togo = sc_togo;
    	}
    	
    	// Every full sc_togo period flips the state, e.g. 720 min gives 43200 s between toggles.
    	if (timer.period((int)(sc_togo * MINUTES_MULTIPLIER)))
    	{
    		// toggle onoff
    		onoff = !onoff;
    	}
    	
    	boolean resultOnoff = onoff;
    	boolean overrideStatus = false;
    	float resultTogo;
    	
    	{
    		if (externalInput)
    		{
        		resultOnoff = commandInput;
        		
        		// LOOK dunno what time when external?
        		resultTogo = DEFAULT_SCHEDULE_TIME;
    		}
    		else
        	{
        		// Remaining seconds converted back to minutes, e.g. 1800 s gives 30.0.
        		resultTogo = timer.remain() / MINUTES_MULTIPLIER;
        	}
    	}
    	
    	// override
    	{
	        {
	    		boolean do_override = false;
				// Any nonzero override input counts; it forces the output on only while the result
				// is off.
				if (overrideInput != 0)
				{
					// LOOK docmentation says "NOT onoff"
					//    For example if a timed override switch (with a Binary Value for time
					//    remaining and a Binary Value for on/off state, had been active
					//    in the on position, and then switched to off, the timer value would
					//    continue down, as it was a toggle, rather than a temporary push
					//    button
					//
					// So I don't think this makes sense since which one gets modified
					// depends on the behaviour. so might NOT options
					if (!resultOnoff)
					{
						do_override = true;
					}
				}
				
				if (do_override)
				{
					overrideStatus = true;
					resultOnoff = true;
					// While overridden, time remaining reports the raw override input value
					// instead of the timer.
					resultTogo = overrideInput;
				}
	        }
    	}
    	
    	// Output order occ, then time remaining, then optional override status must match the
    	// output descriptors.
    	exec.provideDigitalWire(resultOnoff); 
    	exec.provideAnalogWire(resultTogo);
    	
    	if (option_present_flags.use_ovrd_stat_wire_output)
    	{
    		// override status is nice even if there is no link
    		exec.provideDigitalWire(overrideStatus); 
    	}
    }

	@Override
	public List<NibDescriptor> createNibDescriptors()
	{
		List<NibDescriptor> nibDescriptors = new ArrayList<NibDescriptor>();
		
		if (option_present_flags.use_tlo_wire_input)
		{
			nibDescriptors.add(new NibDescriptorImpl(false, false, 0, 1, "tlo"));
		}
		if (option_present_flags.use_ext_ctrl_wire_input)
		{
			nibDescriptors.add(new NibDescriptorImpl(false, true, 0, 2, "ext"));
			nibDescriptors.add(new NibDescriptorImpl(false, true, 0, 3, "cmd"));
		}

		// Outputs are numbered separately from inputs, starting at 0.
		nibDescriptors.add(new NibDescriptorImpl(true, true, 0, 1, "occ"));
		nibDescriptors.add(new NibDescriptorImpl(true, false, 1, 2, "time remaining"));
		
		if (option_present_flags.use_ovrd_stat_wire_output)
		{
			nibDescriptors.add(new NibDescriptorImpl(true, true, 2, 3, "override status"));
		}

		return nibDescriptors;
	}
}
