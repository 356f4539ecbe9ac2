/*
 * Builtin command that asks the current session to upload parameters for nodes held in deferred
 * lists. With "wait" it makes a synchronous request, times it and reports EXEC_OK or EXEC_ERROR
 * with the elapsed milliseconds; otherwise it starts the upload and returns 0 at once. A
 * CJException from either path goes to stderr with exit code 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Getdeferrednodes extends CoreBuiltinBase 
{
	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
		info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
		info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;

		info.description =
				"Initiates the action of uploading parameters for nodes in the deferred lists.";
		info.usage =
				"getdeferrednodes................Uploads parameters for nodes in the deferred lists. \r\n" +
				"getdeferrednodes wait...........Uploads parameters using sync request for nodes in the deferred lists.\r\n" +
				"getdeferrednodes wait -t <timeout in seconds>..Uploads parameters using sync request for nodes in the deferred lists, but only waits the specified number of seconds.\r\n";
	}
	public static final CoreProcInfo getProcInfo() { return info; }

	@Override
	public int builtinMain() 
	{
    	String subcommand = nextStringArg("show").toLowerCase();
    	CJException jException;
    	
    	try
    	{
        	if (subcommand.equals("wait"))
        	{
            	// After "wait" the next argument is read, and only "-t" is taken as an option;
            	// anything else leaves the timeout at -1.
            	subcommand = nextStringArg("show").toLowerCase();
            	long timeout = -1;
            	if (subcommand.equals("-t"))
            	{
                	timeout = nextIntArg(-1);
                	// Seconds become milliseconds, so "-t 5" gives 5000, while a negative value
                	// keeps -1.
                	timeout = (timeout > -1) ? timeout * 1000 : -1;
            	}
            	long startTime = System.currentTimeMillis();
            	boolean fSuccessful = false;
            	// The two true flags select the synchronous request, and its boolean result picks
            	// both the status line and exit code 0 or 2.
            	fSuccessful = getCurrentNode().getSession().getDeferredNodes(timeout, true, true, FieldPriority.DEFAULT);
            	long stopTime = System.currentTimeMillis();
            	long duration = stopTime - startTime;
            	if (fSuccessful)
            	{
                	stdout.println("Status: EXEC_OK  Duration (msecs): " + duration);
                	return 0;
            	}
            	else
            	{
                	stdout.println("Status: EXEC_ERROR  Duration (msecs): " + duration);
                	return 2;
            	}
        	}
        	else
        	{
            	// Any subcommand other than "wait", including the default "show", runs here with
            	// no timeout and both flags false, and its result is not checked.
            	getCurrentNode().getSession().getDeferredNodes(-1, false, false, FieldPriority.DEFAULT);
            	return 0;
        	}
    	}
    	catch (CJException e)
    	{
    		jException = e;
       	}
    	
    	// Reached only through the catch, because both branches of the try return.
    	stderr.println("Error collecting deferred nodes. " + jException.getMessage());
    	return 2;
	}
}
