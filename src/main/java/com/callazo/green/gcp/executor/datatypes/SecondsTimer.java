package com.callazo.green.gcp.executor.datatypes;

import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * A countdown timer in whole seconds of the execution environment's time (simulated time in the
 * simulator). It can be set to run out after a number of seconds, and it can fire once every
 * period.
 */
public class SecondsTimer
{
	private final MicroblockExecutionEnvironment exec;
	private boolean running;
	private long expiresAt;	// environment time in seconds when the timer runs out

	public SecondsTimer(MicroblockExecutionEnvironment exec)
	{
		this.exec = exec;
	}

	/**
	 * Starts the countdown: the timer runs out the given number of seconds from now.
	 */
	public void set(int seconds)
	{
		// Restarts even when running. Zero or negative seconds make the timer run out at once.
		expiresAt = exec.getTimeInSeconds() + seconds;
		running = true;
	}

	/**
	 * Returns true once every period of the given length. A stopped timer is started by the first
	 * call and does not fire on it; a period of zero or less never fires.
	 */
	public boolean period(int seconds)
	{
		if (seconds <= 0)
			return false;
		// Read once, so every test below uses the same instant.
		long now = exec.getTimeInSeconds();
		if (!running)
		{
			set(seconds);
			return false;
		}
		// E.g. period 10 started at 100: expiresAt is 110, so calls at 110, 120, ... fire.
		if (now < expiresAt)
			return false;
		// the next period counts from the end of this one, unless time jumped past it
		expiresAt += seconds;
		// If time jumps from 110 to 135, 120 is already past, so the next period ends at 145 and
		// missed periods are not fired one by one.
		if (expiresAt <= now)
			expiresAt = now + seconds;
		return true;
	}

	/**
	 * Seconds left until the timer runs out; 0 when it has run out or is stopped.
	 */
	public int remain()
	{
		if (!running)
			return 0;
		long left = expiresAt - exec.getTimeInSeconds();
		// Never negative. Past the deadline it reports 0.
		return left > 0 ? (int) left : 0;
	}

	/**
	 * Stops the timer, so the next period call starts a new period from then.
	 */
	public void clear()
	{
		// expiresAt is kept but ignored until set or period starts the timer again.
		running = false;
	}
}
