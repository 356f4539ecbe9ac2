package com.callazo.green.gcp.executor.datatypes;

import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * A periodic timer counted in minutes of the execution environment's time.
 */
public class MinutesTimer
{
	/**
	 * All timing is delegated to a SecondsTimer on the same environment.
	 */
	private final SecondsTimer timer;

	public MinutesTimer(MicroblockExecutionEnvironment exec)
	{
		timer = new SecondsTimer(exec);
	}

	/**
	 * Returns true once every period of the given number of minutes; see SecondsTimer.period.
	 */
	public boolean period(int minutes)
	{
		// E.g. 5 minutes is 300 seconds. Over 35,791,394 minutes the int product overflows.
		return timer.period(minutes * 60);
	}

	/**
	 * Stops the timer, so the next period call starts a new period from then.
	 */
	public void clear()
	{
		timer.clear();
	}
}
