/*
 * Implements a command that has IPCommands broadcast a time synchronization request from the
 * current node of the network tree, optionally forced.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.comm.connection.IPCommands;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.services.TimeSyncException;

public class Timesync extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();

	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_COMMON;
		info.userPriv = 211;
		info.description = "Sends timesync request to all devices under the current location\r\n" +
				"on network tree. Note: For CMnet networks, executing a timesync on a device\r\n" +
				"sends timesync requests to its gateway, and all the devices under that gateway.";
		info.usage =
			"timesync .................... Executes timesync from current location\r\n" +
			"timesync -force ............. Forces timesync (if site has disabled timesync)\r\n";
		
	}
	
	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	public int builtinMain()
	{
		// Only an exact, case-sensitive "-force" as the first argument sets force; a missing
		// argument reads as null and any other value is ignored.
		String forceTimesync = nextStringArg(null);
		boolean force = false;
		if ( forceTimesync != null && forceTimesync.equals("-force") )
			force = true;

		try
		{
			new IPCommands(force).sendBroadcastTimesyncToHere(currentNode);
			return 0;
		}
		catch (TimeSyncException e)
		{
			stderr.println(e.getMessage());
			return 2;
		}
	}
}
