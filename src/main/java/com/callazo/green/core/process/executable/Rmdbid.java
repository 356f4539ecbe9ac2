/*
 * Deletes the NODE and ATTR rows for one dbid directly from the core database, after the user
 * answers a yes/no prompt.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Rmdbid extends CoreBuiltinBase
{
	public static final CoreProcInfo info;

	static
	{
		info = new CoreProcInfo();
		info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
		info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
		info.description = "Remove entries from the NODE and ATTR tables with specified dbid.";
		info.usage = "rmdbid <dbid> : directly removes the entries in the two tables with the given dbid";
	}

	public static final CoreProcInfo getProcInfo() { return info; }

	@Override
	public int builtinMain()
	{
		// A missing argument produces the usage error before anything is parsed or asked.
		String dbid = nextStringArg(null);
		if (dbid == null)
			return usageError();

		try
		{
			// Parsing happens before the prompt, so a non-numeric argument such as 'abc' is
			// rejected without asking for confirmation.
			Integer dbidValue = Integer.parseInt(dbid);

			stdout.println("This could potentially leave your system in an unrecoverable state.\nAre you sure you want to remove the node in the database with dbid " + dbid + "?");

			if (!getYesNo())
			{
				stdout.println("Operation canceled.");
				return 0;
			}
			// A false result means no rows matched the dbid; that still exits 0, as does
			// cancelling at the prompt.
			boolean deleteSuccessful = CoreDatabaseServer.getCoreDB().deleteDbid(dbidValue);
			String msg = deleteSuccessful
							? "Node with dbid " + dbid + " successfully deleted."
							: "No node found with dbid " + dbid + ".";
			stdout.println(msg);
			return 0;
		}
		catch (NumberFormatException nfe)
		{
			stderr.println("Dbid must be a number.");
		}
		catch (DatabaseException de)
		{
			stderr.println("Error deleting entries: " + de.getMessage());
		}
		// Reached only from the two catch blocks.
		return 2;
	}
}
