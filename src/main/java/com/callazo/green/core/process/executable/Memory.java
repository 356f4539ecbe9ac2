/*
 * Implements a shell command that prints JVM memory usage or, with -free, prints it before and
 * after asking for finalization and garbage collection. doShow and doFree are static and write to
 * whatever PrintWriter they are given, not only the command's stdout.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.main.diagnostics.SystemInformationWriter;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.PrintWriter;

public class Memory extends CoreCommandBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Display memory stats and do gc.";
        info.usage = "memory [-show] : shows memory usage\r\n" + "memory -free   : attempts to free up memory (do gc)";
    }
    
    public static final CoreProcInfo getProcInfo() {
    	return info;
    }

    public int commandMain() {
    	// With no argument the subcommand defaults to -show. Matching is case-sensitive, so
    	// "-FREE" gets the usage error.
    	String subcommand = nextStringArg("-show");
    	if (subcommand.equals("-show")) {
    		return doShow(stdout);
    	} else if (subcommand.equals("-free")) {
    		return doFree(stdout);
    	} else
    		return usageError();
    }
    
    public static int doFree(PrintWriter out) {
        // Printing before and after lets the two readings be compared. System.gc is only a
        // request, so the second figures may not be lower.
        doShow(out);
        
        System.runFinalization();
        System.gc();
        
        doShow(out);
        return 0;
    }
    
    public static int doShow(PrintWriter out) {
    	new SystemInformationWriter(out).appendMemoryUsage();
        return 0;
    }
}
