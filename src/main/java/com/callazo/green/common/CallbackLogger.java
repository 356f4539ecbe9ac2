package com.callazo.green.common;

/**
 * This is a helper class to assist the user in writing a fast and efficient callack.
 * Callbacks should never do long running tasks.
 * This class will log the following
 * <li>Faults passed to {@link CallbackLogger#logFault(String, Throwable)}
 * <li>Excecution time over the allowed limit (default 5000ms).
 *  see {@link CallbackLogger#logFault(String, Throwable)} and
 * {@link CallbackLogger#testAndLogSlowExecution(Object)}
 */
@SuppressWarnings("WeakerAccess")
public class CallbackLogger
{
	private long maxCallBackTimeBeforeLog;
	private long lastSlowExecTimeLog;
	private long lastErrorTimeLog;
	private long logStartTime;
	/**
	 * It is static and not final, so changing it affects every later no-argument constructor.
	 */
	private static long DEFAULT_MAX_TIME = 5000; 

	/** Constructor with allowed exedution time limit.
	 *
	 * @param maxCallBackTime how mlny ms is maxium acceptable runtime of the callback
	 */
	public CallbackLogger(long maxCallBackTime)
	{
		setMaxCallBackTimeBeforeLog(maxCallBackTime);
		lastErrorTimeLog = 0;
		lastSlowExecTimeLog = 0;
		// Timing starts at construction, so create one logger per callback run; reusing a logger
		// measures from when it was first built.
		logStartTime = System.currentTimeMillis();
	}

	/**
	 * Constructor - 5s is default max execution time
	 */
	public CallbackLogger()
	{
		this(DEFAULT_MAX_TIME);
	}

    /**
     * @return Returns the maximum accepted call back time after which error log entry will be provided.
     */
    public long getMaxCallbackTimeBeforeLog()
    {
        return maxCallBackTimeBeforeLog;
    }


    /**
     * Sets the maximum acceptable callback time
     * MaxCallBackTimeBeforeLog specifies how long a callback should take to execute before a fault is logged.
     * The default value is 5000 milliseconds.
     * Example
     * <pre>
     * public class MyIntervalCallback
     * {
     *     public void execute(CalendarTime arg0, Object arg1)
     *     {
     *         CallbackLogger l = new CallbackLogger(1000);
     *         // Execute code for callback
     *         l.testAndLogSlowExecution(this);
     *     }
     * }
     * </pre>
     *
     *
     * For all callbacks, the constructor is invoked prior to executing the call back code and the test entry at the end of the
     * call back.
     *
     * @param maxCallBackTimeBeforeLog The maximum number of milliseconds that the callback should take to execute before an
     * fault is logged.
     */
    public void setMaxCallBackTimeBeforeLog(long maxCallBackTimeBeforeLog)
    {
        this.maxCallBackTimeBeforeLog = maxCallBackTimeBeforeLog;
    }


    /**
     * Method to be called just before exiting call back. Checks for time taken
     * to exexute and if allowed max time has been exceeded an log entry
     * is added.
     */
    public void testAndLogSlowExecution(Object callback)
    {
        // The limit is strict: a run of exactly maxCallBackTimeBeforeLog is not logged.
        long time = System.currentTimeMillis()-logStartTime;
        if ( time > maxCallBackTimeBeforeLog)
        {
            logSlowExecution(callback, time);
        }

    }

    /**
     * Log the slow execution. Note slow execution messages logged at delta interval.
     * @param callback the callback object
     * @param executionTime the time it executed
     */
    private void logSlowExecution(Object callback, long executionTime)
    {
    	// The throttle is per instance; since lastSlowExecTimeLog starts at 0, the first slow run
    	// is always logged.
    	if (System.currentTimeMillis() - lastSlowExecTimeLog > 5*60*1000) // once pr 5 minute
    	{
    		lastSlowExecTimeLog = System.currentTimeMillis();

    		CJProduct.logFault(callback.getClass().getCanonicalName()+" took "+executionTime+"ms to execute, this is too slow.");
    	}
	}

    

    /**
     * This method only emits once within a five minute time frame, this to
     * make sure that callbacks that throw excepitons on a regular basis does not
     * fill up call back/error log.<br>
     *
     * @param message the message added to the iVu log
     * @param error the Throwable to be logged
     */
    public void logFault(String message, Throwable error)
    {
    	// Throttled separately from slow-execution logs; faults within 5 minutes of the last
    	// logged one are dropped, not queued.
    	if (System.currentTimeMillis() - lastErrorTimeLog > 5*60*1000) // once pr 5 minute
    	{
    		lastErrorTimeLog = System.currentTimeMillis();
    		CJProduct.logFault(message, error);
    	}
    }
}
