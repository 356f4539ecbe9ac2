/*
 * Implements the hidden reportstats command, which shows or clears the statistics held by the
 * shared DataTableStatisticsCollector.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.datatable.registry.DataTableStatisticsCollector;

public class Reportstats extends CoreCommandBase
{
	public static final CoreProcInfo info = new CoreProcInfo();

	static
	{
		CoreProcInfo userInfo = info;
		userInfo.userType = CoreProcInfo.USERTYPE_NORMAL;
		userInfo.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
		userInfo.userPriv = 105;
		userInfo.description = "Allows the user to log custom report statistics.";
		userInfo.usage = "reportstats [show | clear] [-v]";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	/**
	 * The subcommand defaults to show and is lowercased before the switch; "-v" as the next
	 * argument asks for verbose output. Unknown subcommands print a message, and every path
	 * returns 0.
	 */
	public int commandMain() {
		String arg = nextStringArg("show").toLowerCase();

		switch (arg) {
			case "show":
				boolean beVerbose = nextStringArg("").equalsIgnoreCase("-v");
				stdout.println(DataTableStatisticsCollector.getCollector().getStatisticsInfo(beVerbose));
				break;
			case "clear":
				DataTableStatisticsCollector.getCollector().clear();
				stdout.println("reportstats cleared");
				break;
			case "help":
				stdout.println(info.usage);
				break;
			default:
				stdout.println("unsupported reportstat function: " + arg);
				break;
		}

		return 0;
	}
}
