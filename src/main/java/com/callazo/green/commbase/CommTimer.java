package com.callazo.green.commbase;

/**
 * Utility class for managing connection and response timer.
 */
public class CommTimer {
	/**
	 * Wall-clock start time in milliseconds; reset by clear().
	 */
	private long lStartTime;

	/**
	 * CommTimer Constructor
	 */
	public CommTimer() {
		// Starts the timer at construction, so elapsed() is measured from creation until the first
		// clear().
		clear();
	}

	/**
	 * Clear Timer
	 */
	public void clear() {
		lStartTime = System.currentTimeMillis();
	}

	/**
	 * Return Timer Time elapsed
	 * 
	 * @return time elapsed in milliseconds
	 */
	public int elapsed() {
		// The long difference is cast to int, so the result wraps after about 24.8 days (2^31 ms).
		// A backward wall-clock change can make it negative.
		return (int) (System.currentTimeMillis() - lStartTime);
	}
}
