/*
 * Keeps one shared dial-up connection open while callers use it, and closes it after an idle
 * delay. Callers go through the static dialIfNeeded and hangupIfNeeded methods, which act on the
 * single shared instance. Each of them first checks that the configured connection name is set and
 * is listed among the native entries, loading the native library on first use. Each successful
 * dial or reuse adds one user, and each hang-up request removes one; at zero or below, a timed
 * event hangs up only if no user has arrived since.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.ErrorManager;

public class DialManager
{
	private static final CJTrace trace = new CJTrace(DialManager.class);
   private static boolean initialized = false;
	/**
	 * Current number of users, read by the timed event to decide whether to hang up.
	 */
	private int userCount;

    public native int Dial(String entryName);
	public native boolean IsConnected(String entryName);
	public native int EnumActiveConnections(String[] connectionArray, int arraySize);
	public native int EnumEntries(String[] entryArray, int arraySize);
    public native int HangUp(String entryName);
	public native String GetErrorMsg(int errorNumber);

	private String connectionName;
	private int    interval;

    private static DialManager myInstance = new DialManager();

	private TimedEvent registerHangUpEvent = new TimedEvent() {

	   // Runs after the idle delay: hangs up if the count is still zero or below, otherwise waits
	   // another interval and checks again.
	   public void run() {
	   	if (userCount <= 0)
	   	   onHangUp();
	   	else if (userCount > 0)
	   	   reschedule(interval / 1000);
	   }

	   public String getName() {
	   	return "Register RAS Hang Up process.";
	   }
	};

	public static DialManager getInstance()
	{
		return myInstance;
	}

	/**
	 * An empty connection name makes both dial and hang-up return -1 without touching the count.
	 */
	public DialManager() {
   	connectionName   = Core.getProperty("repactions.connection.name", "");
   	interval         = Core.getIntProperty("repactions.hangup.interval", 60 * 1000);  // Interval in milliseconds.
   	userCount        = 0;
	}

    public void init() throws DialManagerException
    {
		if (!initialized)
		{
			// The flag is set before loading, so a failed load is not retried; later checks see
			// the cleared name instead.
			initialized = true;

			if (trace.general)
				trace.info("Initializing");

			String thisOS = System.getProperty("os.name");
      	try {
   			if (Core.isOsWindows()) {
   				System.loadLibrary("jras");
   			} else {
   				connectionName = "";
			      String msg = "RAS dialing is not supported in this OS " + thisOS + ".";
			      if (trace.general) trace.error(msg);
			      ErrorManager.logError(0, msg);
   			}
         } catch (java.lang.UnsatisfiedLinkError ule) {
   			connectionName = "";
   			String msg = "Required .dll library does not exists: " + ule;
   			ErrorManager.logError(0, msg);
   			throw new DialManagerException(-1, msg);
   			// Throw exception of failure because the JRAS library does not exists.
         } catch (java.lang.SecurityException se) {
   			connectionName = "";
   			String msg =  "Unable to load required .dll library: " + se;
   			ErrorManager.logError(0, msg);
   			throw new DialManagerException(-2, msg);
   			// Throw exception of failure because of security violation.
         }
		}
   }

	public static int dialIfNeeded() throws DialManagerException
	{
		return myInstance.dialIfNeededHelper();
	}

	// Try to dial RAS connection if it is not already established.
	private synchronized int dialIfNeededHelper() throws DialManagerException {
   	if (!isConnectionNameValid()) { return -1; }

	   if (!IsConnected(connectionName)) {
   	   if (trace.general)
		      trace.info("Dialing " + connectionName);
   	   int result = Dial(connectionName);
	      if (result != 0) {
			  String errorMsg = result + ": " + GetErrorMsg(result);
			  if (trace.general) trace.error(errorMsg);
			  throw new DialManagerException(-3, errorMsg);
	
            // Throw some exception and let the caller log error messages.
	      } else {
   	      // Both a fresh dial and an already open connection count as one more user, so each
   	      // successful call needs one matching hangupIfNeeded.
   	      ++userCount;
	      }
    	} else {
   		++userCount;
   	}
   	return userCount;
	}

	public static int hangupIfNeeded() throws DialManagerException
	{
	   return myInstance.hangupIfNeededHelper();
	}

	// Try to hang up if RAS connection is established and not being used.
	private synchronized int hangupIfNeededHelper() throws DialManagerException {
	   if (!isConnectionNameValid()) { return -1; }
   	// Example: two dials give a count of 2; the first hang-up leaves 1 and schedules nothing, the
   	// second leaves 0 and schedules the event with 60000 / 1000 = 60.
   	--userCount;

	   if (userCount <= 0) {
   	   registerHangUpEvent.unschedule();
	      registerHangUpEvent.schedule(interval / 1000);
    	}

    	return userCount;
	}

	private synchronized void onHangUp() {
	   if (trace.general) trace.info("HangUp " + connectionName);

	   HangUp(connectionName);
	   userCount = 0;
	}

	private boolean isConnectionNameValid() throws DialManagerException {
	   if (connectionName.length() <= 0) {
		  if (trace.general)
		     trace.info("Connection has not been specified in property repactions.connection.name");
		  return false;
	   }

		if (!initialized)
			init();
		// The name is checked again because init clears it on other systems or on a failed load.
		if (connectionName.length() <= 0) { return false; }

	   // Only 50 entries are read, and the scan stops at the first empty slot, so a name past
	   // either limit is reported invalid.
	   String[] entries = new String[50];
	   int rc = EnumEntries(entries, 50);
	   if (rc != 0)
	   {
	      if (trace.general) trace.info("Can't verify that the connection name is valid.  Enum entries returned error " + rc);
	      return false;
	   }

   	for (int i = 0; i < entries.length; ++i) {
            if (entries[i] == null) {
            	return false;
            } else if (entries[i].equals(connectionName)) {
               return true;
            }
   	}
   	return false;
	}
}
