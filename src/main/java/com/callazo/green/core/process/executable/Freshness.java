/*
 * Builtin command that, given an argument, sets the field-data session's freshness window from 0
 * up to that threshold, then prints the threshold now in effect; with no argument it only reports
 * the current value.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.field.FieldDataSession;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Freshness extends CoreBuiltinBase 
{
	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
		info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
		info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;

		info.description =
				"Sets the time a value is considered fresh.";
		info.usage =
				"freshness <threshold>";
	}
	public static final CoreProcInfo getProcInfo() { return info; }

	@Override
	public int builtinMain() 
	{
		final FieldDataSession fds = getCurrentNode().getSession().getFieldDataSession();

		if ( hasMoreArgs() )
		{
			// 15 is the fallback value handed to nextIntArg; the lower limit is always 0 and only
			// the threshold comes from the user.
			int threshold = nextIntArg(15);
			fds.setFreshnessLimits(0,threshold);
		}

		stdout.println("Freshness limit is now threshold = " + fds.getFreshnessThreshold());
		return 0;
	}
}
