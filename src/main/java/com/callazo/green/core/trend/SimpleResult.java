package com.callazo.green.core.trend;

/**
 * Outcome of a call, either a success flag or the exception it raised.
 */
public class SimpleResult {
	
	public boolean hadSuccess = false;
	
	Exception exception = null;
	
	/**
	 * Both fields keep their defaults: hadSuccess false and exception null.
	 */
	public SimpleResult() {
		//will be null if the method was scheduled successfully
	}
	
	public SimpleResult(boolean hadSuccess) {
		this.hadSuccess = hadSuccess;
	}
	
	public SimpleResult(Exception exception) {
		this.exception = exception;
	}
	
}
