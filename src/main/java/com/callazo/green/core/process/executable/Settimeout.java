/*
 * Lists, shows or sets the named timeout tuning properties held by TuningProperty. With no
 * arguments every timeout is listed with its value. With a name only, that timeout's current value
 * is printed. With a name and a value, the value is replaced and the old and new values are
 * printed.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Collection;
import java.util.Iterator;

public class Settimeout extends CoreCommandBase
{
	public final static CoreProcInfo info = new CoreProcInfo();

	static
	{
		info.userType = info.USERTYPE_NORMAL;
		info.helpType = info.HELPTYPE_UNCOMMON;
		info.userPriv = 252;
		info.description = "List/Set timeout properties being used in the WebServer";
		info.usage = "settimeout <timeout-name> <new-value>";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	@Override
	public int commandMain()
	{
		String timeoutName = nextStringArg("");

		if (timeoutName.length() == 0)
		{
			// list all timeouts
			listTimeouts();
			return 0;
		}

		String timeoutValue = nextStringArg("");

		TuningProperty timeout = TuningProperty.getTimeout(timeoutName);
		// An unknown name prints a message, yet the command still returns 0.
		if (timeout == null)
		{
			stdout.println("Specified timeout not being used");
			return 0;
		}

		int prevVal = timeout.getValue();

		if (timeoutValue.length() == 0)
		{
			stdout.println("Timeout = " + timeoutName + ", Value = " + prevVal);
			return 0;
		}

		// A non-numeric value makes parseInt throw NumberFormatException, so nothing is set or
		// printed. The message below echoes the raw argument text, so "007" is shown exactly as
		// typed.
		TuningProperty.setTimeout(timeoutName, Integer.parseInt(timeoutValue));
		stdout.println("Changed \"" + timeoutName + "\" value from \"" + prevVal + "\" to \"" + timeoutValue + "\"");

		return 0;
	}

	private void listTimeouts()
	{
		Collection timeouts = TuningProperty.getAllTimeouts();

		stdout.println("The following are the timeouts being used :");

		stdout.println("Timeout                               Value");
		stdout.println("===========                           ========");

		Iterator it = timeouts.iterator();
		while (it.hasNext())
		{
			TuningProperty timeout = (TuningProperty) it.next();
			String timeoutName = timeout.getName();
			String timeoutValue = Integer.toString(timeout.getValue());

			// The name and the value go through CJIO.formatToLength with widths 38 and 20 to form
			// the two columns under the header.
			stdout.print(CJIO.formatToLength(timeoutName, 38, true));
			stdout.println(CJIO.formatToLength(timeoutValue, 20, true));
		}
		stdout.println();
	}
}
