package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.NibDescriptor;
import com.callazo.green.gcp.NibDescriptorImpl;
import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.GQLAccessibleBase;

import java.util.ArrayList;
import java.util.List;

/**
 * note that this is called "bpid" not "pid".
 *
 */
public class MbBpid extends Microblock
{
	/**
	 * Each flag adds one input wire; the consume order in execute must match the descriptor order
	 * below.
	 */
	public static class Input_Present_Flags extends GQLAccessibleBase
	{
	    public boolean has_p;                   // flag: P gain wire input exists if p use is true
	    public boolean has_i;                   // flag: I gain wire input exists if i use is true
	    public boolean has_d;                   // flag: D gain wire input exists if d use is true
	
	    public boolean has_bias;                // flag: bias wire input exists if bias use is true
	    public boolean has_pause;               // flag: pause wire input exists if pause use is true
	    
	    public boolean has_interval;            // flag: "UPDATE INTERVAL" wire input exists if s use is true
	    
	    public boolean has_pidout_throttling;   // flag: "MAX CHANGE" wire input exists if pidout throttling use is true
	}
	
	public static class Output_Present_Flags extends GQLAccessibleBase
	{
	    public boolean has_output2;     // wire output exists if output2 use is true
	    public boolean has_output3;     // wire output exists if output3 use is true
	    public boolean has_output4;     // wire output exists if output4 use is true
	    public boolean has_output5;     // wire output exists if output5 use is true
	    public boolean has_output6;     // wire output exists if output6 use is true
	    public boolean has_output7;     // wire output exists if output7 use is true
	    public boolean has_output8;     // wire output exists if output8 use is true
	}
	
    public boolean go;                  // Trigger input
    public float setpt;                 // Process set point.
    public float input;                 // Process variable.
    public boolean pause;               // True suspends PID operation with output held at current value passed on to the controller’s output.
                                        // (Only exists if has_pause is true.)
    
    public float proportional_gain;     // Proportional gain constant.
                                        // (Only exists if has_p is true.)
    public boolean recalculate_prop_every_pass; // Continuous proportional: recalculate P on each short interval between loop updates.
    
    public float integral_gain;         // Integral gain constant.
                                        // (Only exists if has_i is true.)
    public float derivative_gain;       // Derivative gain constant. 
                                        // (Only exists if has_d is true.)
    public float bias;                  // Controller output bias value. 
                                        // (Only exists if has_bias is true.)
    public int action;                  // Determines P action.
                                        //   1 = OA2CA, or reverse acting. A process variable above
                                        //   setpoint requires a lower controller output.
                                        //   Typically used for cooling applications.
                                        //   0 = CA2OA, or direct acting. A process variable
                                        //   above setpoint requires a higher controller output.
                                        //   Typically used for heating applications.

    public float deadband;              // Maximum allowed span over which input will give zero accumulation rate.
    /**
     * Milliseconds; converted to seconds unless the INTERVAL wire supplies the value directly.
     */
    public float update_interval;       // PID update interval in milliseconds.

    public float pid_output_slew_0to100;// Time to traverse 0 – 100 percent of the PID result output, 
                                        // in seconds. (Only exists if has_pidout_throttling is true.)
                                        // The default is 0 to disable output throttling.
                                        
    public Input_Present_Flags input_present_flags = new Input_Present_Flags();
    public Output_Present_Flags output_present_flags = new Output_Present_Flags();
 
    public float pidout;                // Controller process output

    public float output2;               // Value of the optional Output 2 wire
    public float output3;               // Value of the optional Output 3 wire
    public float output4;               // Value of the optional Output 4 wire
    public float output5;               // Value of the optional Output 5 wire
    public float output6;               // Value of the optional Output 6 wire
    public float output7;               // Value of the optional Output 7 wire
    public float output8;               // Value of the optional Output 8 wire
                                        // These 7 outputs are independent of the main PID output.
                                        // They are provided only when the corresponding output flags has_output2-8 are true.
                                        
    private float pid_output_slew_rate;

    private float pidoutTemporary;          // The immediate output of the PID algorithm, before output throttling logic is applied.
    private float pidoutLast;               // Final output of the controller
    private float error;                    // Difference between the input value and the setpoint.
    private float errorLastPass;            // Value of the error on the previous time around the calculation loop.
    private boolean isInDeadband;           // Deadband state, true if we should ignore error to prevent wobble
    private float proportionalContribution; // The proportional component of the calculation.
    private float integralContribution;     // The integral component of the calculation.
    private float integralContributionLast; // Value of the integral on the previous time around the calculation loop.
    private float derivativeContribution;   // The derivative component of the calculation.
    private float derivativeErrorLast;      // Error value used as the basis for the derivative calculation.
    private double loopTimer;               // Countdown timer for the loop update rate, absolute time in seconds when it fires
    private boolean loopTimerHasExpired;    // Whether or not the loop timer has expired. (Calculated from loopTimer.)
    private double shortTimer;              // Countdown timer for a fixed sub-loop (currently always about one second).
    private boolean shortTimerHasExpired;   // Whether or not the sub/short loop timer has expired. (Calculated from shortTimer.)
    private float pidOutputSlewRatePerSecond; // The maximum change in the PID output, per second.  (How fast the controller is allowed to change its output.)
    private float pidoutLastContPropShortInterval; // Temporary storage for continuous proportional calculations, stores the last pidout value.
    private float intermediateValue;        // Current/final value during each stage of calculation.
    private float updateIntervalInSeconds;  // Duration of the loop update rate (the maximum time between calculations).
    private float real_bias;
    private boolean hasExecutedOnce;        // Whether or not this block has executed.
    /**
     * One-second sub-tick that gates output updates and slew limiting.
     */
    private float SHORT_INTERVAL_DURATION = 1.0f;       // Short sub-interval for output updates
    
    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        // Acquire the wire inputs if they are connected.
        go = exec.consumeDigitalWire();
        // Wire consume order: go, setpt, input, then pause, P, I, D, bias, interval, max change,
        // each only when its flag is set. This must match createNibDescriptors.
        setpt = exec.consumeAnalogWire();
        input = exec.consumeAnalogWire();

        if (input_present_flags.has_pause)
        {
            pause = exec.consumeDigitalWire();
        }
        if (input_present_flags.has_p)
        {
            proportional_gain = exec.consumeAnalogWire();
        }
        if (input_present_flags.has_i)
        {
            integral_gain = exec.consumeAnalogWire();
        }
        if (input_present_flags.has_d)
        {
            derivative_gain = exec.consumeAnalogWire();
        }
        if (input_present_flags.has_bias)
        {
            bias = exec.consumeAnalogWire();
        }
        
        if (input_present_flags.has_interval)
        {
            // NOTE: Need to check whether or not [has_interval] works.
            updateIntervalInSeconds = exec.consumeAnalogWire();
        }
        else
        {
            // e.g. update_interval 30000 gives 30.0 s.
            updateIntervalInSeconds = (float) (update_interval / 1000.0);
        }
        if (input_present_flags.has_pidout_throttling)
        {
            pid_output_slew_0to100 = exec.consumeAnalogWire();
        }
        // With slew time 0 this divides by zero and gives Infinity, but the clipped value below
        // replaces it.
        pid_output_slew_rate = updateIntervalInSeconds / pid_output_slew_0to100 * 100.0f;
        // pid_output_slew_rate is the allowed change in output, per time of calculation loop.
              
        // Clip input values:
        if (proportional_gain < 0) proportional_gain = 0;
        if (integral_gain < 0) integral_gain = 0;
        if (derivative_gain < 0) derivative_gain = 0;
        
        if (bias > 100) bias = 100;
        else if (bias < 0) bias = 0;

        if (pid_output_slew_0to100 < 0)
        {
            pid_output_slew_0to100 = 0;
        }
        // Allowed output change per loop in percent, e.g. a 30 s interval with a 300 s full-range
        // time gives 10%.
        if (pid_output_slew_0to100 > 0)
        {
            pid_output_slew_rate = (float) (updateIntervalInSeconds / pid_output_slew_0to100 * 100.0);
        }
        else
        {
            // 100 means no limit, since the output spans 0 to 100.
            pid_output_slew_rate = 100;
        }
        
        // Main calculation loop
        loopLogic(exec);
        
        // Output wire value for main output. 
        exec.provideAnalogWire(pidout);
        // Output wire values for the optional additional outputs.
        if (output_present_flags.has_output2)
        {
            // Optional outputs are emitted in order 2 to 8, matching the output descriptor order.
            exec.provideAnalogWire(output2);
        }
        if (output_present_flags.has_output3)
        {
            exec.provideAnalogWire(output3);
        }
        if (output_present_flags.has_output4)
        {
            exec.provideAnalogWire(output4);
        }
        if (output_present_flags.has_output5)
        {
            exec.provideAnalogWire(output5);
        }
        if (output_present_flags.has_output6)
        {
            exec.provideAnalogWire(output6);
        }
        if (output_present_flags.has_output7)
        {
            exec.provideAnalogWire(output7);
        }
        if (output_present_flags.has_output8)
        {
            exec.provideAnalogWire(output8);
        }
    }
    
    
    
    /**
     * The first call, or any call with go false, only resets state. Control starts on the next
     * pass, with both timers at 0 so they have already expired.
     */
    private void loopLogic(MicroblockExecutionEnvironment exec)
    {
        // Main loop entry
        if (go && hasExecutedOnce)
        {
            // Calculate 'how far out' we are:
            error = input - setpt;
            // A positive action reverses the sign, so rising input lowers the output.
            if (action > 0)
            {
                error = -error;
            }
            
            // handle deadband state:
            if (isInDeadband)
            {
                // If we've just left the deadband, we need to do some state resetting:
                if (Math.abs(error) > deadband)
                {
                    isInDeadband = false;                    
                    // Reset the derivative error basis, to prevent a big derivative jump:
                    derivativeErrorLast = errorLastPass;
                }
            }
            else
            {
                // The deadband is entered when the absolute error is below it, on either side of
                // the setpoint, and left when the absolute error exceeds it.
                if (Math.abs(error) < deadband)
                {
                    // Set the deadband boolean true:
                    isInDeadband = true;
                }
            }
            
            // Handle Loop & sub-loop timing
            loopTimerHasExpired = timerExpired(exec, loopTimer);
            // Both flags are sampled once per pass; later clearing of a flag does not change the
            // timer.
            shortTimerHasExpired = timerExpired(exec, shortTimer);
            
            if (!pause && !isInDeadband)
            {
                // If we're not paused and we're not in the deadband, do the calculations.
                
                if (loopTimerHasExpired)
                {
                    // Loop interval expired, now we can update our loop-level calculations.
                    real_bias = bias;
                    
                    // Order matters: derivative copies integralContribution into
                    // integralContributionLast before calculateIntegral accumulates onto it.
                    calculateProportional();
                    calculateDerivative();
                    calculateIntegral();
                }
                else if (recalculate_prop_every_pass)
                {
                    // Loop interval has NOT expired, so we'll only update the short-interval Continuous Proportional calculations. 
                    // Only if the "Continuous Proportional" flag is set.
                    if (updateIntervalInSeconds >= SHORT_INTERVAL_DURATION + 1) // Don't check continuous proportional if the loop time frame is less than 2 seconds.
                    {
                        // The two-second check corresponds to SHORT_INTERVAL_DURATION + 1 = 2.0.
                        if (timerExpired(exec, shortTimer))
                        {
                            real_bias = bias;

                            calculateProportional();
                        }
                    }
                }

                // Clamped to 0 to 100 before slew limiting, so the output never leaves that range.
                pidoutTemporary = proportionalContribution + integralContribution + derivativeContribution + real_bias;

                if (pidoutTemporary > 100)
                {
                    pidoutTemporary = 100;
                }
                else if (pidoutTemporary < 0)
                {
                    pidoutTemporary = 0;
                }

                if (loopTimerHasExpired || shortTimerHasExpired)
                {
                	// pidoutLast is basically the final output.  pidoutTemporary is the immediate
                	// output of the loop (which can be max jumped above/below pidoutLast)
                	
                    // The output throttling mechanism ('pid output slew rate') only regulates
                    // changes to the output if we've set it to another value besides 0.
                    // When it's disabled, the output slew rate is 100% (normal.)
                    if (pid_output_slew_0to100 > 0)
                    {
                        // Allowed change per one-second tick, e.g. 200 s full range gives 0.5% per
                        // tick.
                        pidOutputSlewRatePerSecond = SHORT_INTERVAL_DURATION * 100.0f / pid_output_slew_0to100; // percent of output change allowed per short interval
                        if (pidOutputSlewRatePerSecond > 100)
                        {
                            pidOutputSlewRatePerSecond = 100;
                        }
                    }
                    else
                    {
                        pidOutputSlewRatePerSecond = 100;
                    }

                    // Limited against the last published output, not against the previous value of
                    // pidoutTemporary.
                    if (pidoutTemporary - pidoutLast > pidOutputSlewRatePerSecond)
                    {
                        // Controller tried to increase the output too fast.  Use the allowed slew rate instead.
                        pidoutTemporary = pidoutLast + pidOutputSlewRatePerSecond;
                    }
                    else if ((pidoutLast - pidoutTemporary) > pidOutputSlewRatePerSecond)
                    {
                        // Controller tried to decrease the output too fast.  Use the allowed slew rate instead.
                        pidoutTemporary = pidoutLast - pidOutputSlewRatePerSecond;
                    }
                }
                
                if (loopTimerHasExpired)
                {
                    // Re-armed from the current time, so delays in executing shift later loops.
                    loopTimer = timerSet(exec, updateIntervalInSeconds);
                    loopTimerHasExpired = true; // It's redundant to set it outside of the slew rate mechanism, but it's clearer to restate it here.
                    // When the loop fires without the short timer, the output is not published
                    // until a short tick.
                    shortTimerHasExpired = false;   // Timers should not fire more than once.
                }
                if (shortTimerHasExpired)
                {
                    // pidout changes only on short-timer ticks; between ticks it keeps its last
                    // value.
                    pidout = pidoutTemporary;  // Update the the actual OUTPUT value right now!
                    pidoutLast = pidoutTemporary;
                    shortTimer = timerSet(exec, SHORT_INTERVAL_DURATION);
                    shortTimerHasExpired = false;   // Timers should not fire more than once.
                }
            }
            else
            {
                // Paused or in deadband: clearing the loop timer makes calculation resume
                // immediately on exit. The short timer and the output are held.
                loopTimer = timerClear();
            }
            
            // Anything else happening each time we execute (after we've done all the other stuff)
            errorLastPass = error;
        }
        else
        {
            // Not running (go is false, or this is the first pass): reset state
            proportionalContribution = 0;
            integralContribution = 0;
            integralContributionLast = 0;
            derivativeContribution = 0;
            derivativeErrorLast = 0;
            errorLastPass = 0;
            isInDeadband = false;

            loopTimer = timerClear();
            loopTimerHasExpired = true;
            
            shortTimer = timerClear();
            shortTimerHasExpired = true;
            
            pidout = 0;
            pidoutLast = 0;
            // Set here, so the first executed pass always takes this reset branch.
            hasExecutedOnce = true;
        }
    }
    
    /**
     * Strictly less than: a cleared timer of 0 is expired whenever the clock is positive.
     */
    private boolean timerExpired(MicroblockExecutionEnvironment exec, double timerValue)
    {
        double time = exec.getTimeInSeconds();
        if (timerValue < time)
        {
            // Expired timer
            return true;
        }
        return false;
    }
    
    private double timerSet(MicroblockExecutionEnvironment exec, float intervalInSeconds)
    {
        double timeInSeconds = exec.getTimeInSeconds();
        double newTime = timeInSeconds + intervalInSeconds;
        return newTime;
    }
    
    private long timerClear()
    {
        return 0;
    }

    /**
     * The proportional term is capped so that P plus bias stays at or below 100, and the term
     * itself stays at or above -100.
     */
    private void calculateProportional()
    {
        // Proportional calculation subroutine:
        // Calculates a whole new value for the (P)ID Output.
        // This is generally done once per update_interval/calculation loop, but
        // there is an Continuous Proportional option that calculates this value every short interval
        // (this is only enabled for update intervals of 2 seconds or more)
        
        proportionalContribution = error * proportional_gain;
        if ((proportionalContribution + real_bias) > 100)
        {
            proportionalContribution = 100 - real_bias;
        }
        if (proportionalContribution < -100)
        {
            proportionalContribution = -100;
        }    
    }

    /**
     * Integral accumulation with slew limiting of the whole sum against pidoutLast. When the
     * integral gain is 0, the proportional term absorbs the limit instead.
     */
    private void calculateIntegral()
    {
        // Integral calculation subroutine:
        // Calculates a new value for the Integral component of the (P)ID Output.
        // This is generally done once per update_interval/calculation loop for more accurate update interval resolution.
        // For longer update intervals there is an Continuous Proportional option that calculates the Proportional PID Output value every pass for more accurate calculations
        
        integralContribution = error * integral_gain + integralContributionLast;
        
        // Avoid negative PID Output outputs here by limiting the integral calculation result if it's less
        // than (0 - real_bias) and at the same time pidoutLast is already = 0.
        if (integralContribution < (0 - real_bias) && pidoutLast == 0)
        {
            // Anti-windup: stops the integral from driving the sum below zero when the output is
            // already at 0.
            integralContribution = 0 - real_bias;
        }

        float intermediate = proportionalContribution + integralContribution + derivativeContribution + real_bias;

        if (integral_gain > 0)
        {
            // With integral gain, the output change is limited through the integral term

            if (intermediate - pidoutLast > pid_output_slew_rate)
            {
                integralContribution = pidoutLast + pid_output_slew_rate - proportionalContribution - derivativeContribution - real_bias;
            }
            else if (pidoutLast - intermediate > pid_output_slew_rate)
            {
                // Downward limiting is skipped when pidoutLast is no greater than the step, so the
                // clamp to 0 in loopLogic bounds it instead.
                if (pidoutLast > pid_output_slew_rate) // crude underflow check
                {
                    integralContribution = pidoutLast - pid_output_slew_rate - proportionalContribution - derivativeContribution - real_bias;
                }
            }
        }
        else
        {
            // Without integral gain, the output change is limited through the proportional term
            if (intermediate - pidoutLast > pid_output_slew_rate)
            {
                proportionalContribution = pidoutLast + pid_output_slew_rate - integralContribution - derivativeContribution - real_bias;
            }
            else if (pidoutLast - intermediate > pid_output_slew_rate)
            {
                if (pidoutLast > pid_output_slew_rate) // crude underflow check
                {
                    proportionalContribution = pidoutLast - pid_output_slew_rate - integralContribution - derivativeContribution - real_bias;
                }
            }            
            // Clip output at +-100%
            intermediate = proportionalContribution + integralContribution + derivativeContribution + real_bias;
            if (intermediate > 100)
            {
                proportionalContribution = 100 - (integralContribution + derivativeContribution + real_bias);
            }              
            else if (intermediate < -100)
            {
                proportionalContribution = -100 - (integralContribution + derivativeContribution + real_bias);
            }              
        }
        
        // Load the previous integral value for use in next pass calculation 
        integralContributionLast = integralContribution;
    }

    /**
     * Must run once per loop: it advances derivativeErrorLast, so an extra call would zero the
     * next derivative.
     */
    private void calculateDerivative()
    {
        // Derivative calculation subroutine:
        // Calculates a new value for the (P)ID derivative value.
        // This calculation should ONLY be done once per update_interval/calculation loop.
        
        float intermediate = error - derivativeErrorLast;
        derivativeContribution = intermediate * derivative_gain;

        // Load the previous error value for use in next pass calculation
        derivativeErrorLast = error;    
        
        // This makes calculateIntegral accumulate onto the current integral; calling it before
        // this point would double-count.
        integralContributionLast = integralContribution;
    }

	@Override
	public List<NibDescriptor> createNibDescriptors()
	{
		List<NibDescriptor> result = new ArrayList<NibDescriptor>();

		// inputs
		
		{
			// Input numbering starts at 1 and grows only for present wires, while the second value
			// stays fixed per wire kind.
			int index = 1;
			result.add(new NibDescriptorImpl(false, true, index++, 4, "GO"));
			result.add(new NibDescriptorImpl(false, false, index++, 5, "SETPT"));
			result.add(new NibDescriptorImpl(false, false, index++, 6, "INPUT"));
			
			if (input_present_flags.has_pause)
			{
				result.add(new NibDescriptorImpl(false, true, index++, 7, "PAUSE"));
			}
			if (input_present_flags.has_p)
			{
				result.add(new NibDescriptorImpl(false, false, index++, 8, "P"));
			}
			if (input_present_flags.has_i)
			{
				result.add(new NibDescriptorImpl(false, false, index++, 9, "I"));
			}
			if (input_present_flags.has_d)
			{
				result.add(new NibDescriptorImpl(false, false, index++, 10, "D"));
			}
			if (input_present_flags.has_bias)
			{
				result.add(new NibDescriptorImpl(false, false, index++, 11, "BIAS"));
			}
			if (input_present_flags.has_interval)
			{
				result.add(new NibDescriptorImpl(false, false, index++, 12, "INTERVAL"));
			}
			if (input_present_flags.has_pidout_throttling)
			{
				result.add(new NibDescriptorImpl(false, false, index++, 13, "MAX CHANGE"));
			}
		}

		// outputs

		{
			// Output numbering starts again at 1.
			int index = 1;
			result.add(new NibDescriptorImpl(true, false, index++, 4, "OUT"));
			
			if (output_present_flags.has_output2)
			{
				result.add(new NibDescriptorImpl(true, false, index++, 5, "OUTPUT2"));
			}
			if (output_present_flags.has_output3)
			{
				result.add(new NibDescriptorImpl(true, false, index++, 6, "OUTPUT3"));
			}
			if (output_present_flags.has_output4)
			{
				result.add(new NibDescriptorImpl(true, false, index++, 7, "OUTPUT4"));
			}
			if (output_present_flags.has_output5)
			{
				result.add(new NibDescriptorImpl(true, false, index++, 8, "OUTPUT5"));
			}
			if (output_present_flags.has_output6)
			{
				result.add(new NibDescriptorImpl(true, false, index++, 9, "OUTPUT6"));
			}
			if (output_present_flags.has_output7)
			{
				result.add(new NibDescriptorImpl(true, false, index++, 10, "OUTPUT7"));
			}
			if (output_present_flags.has_output8)
			{
				result.add(new NibDescriptorImpl(true, false, index++, 11, "OUTPUT8"));
			}
		}
		
		return result;
	}
}
