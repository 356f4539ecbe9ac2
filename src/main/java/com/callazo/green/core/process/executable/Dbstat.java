/*
 * Implements the dbstat command, which prints CoreDatabaseServer.getDbStat output followed by the
 * text from a shared static ShowDatabaseProps instance.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.util.ShowDatabaseProps;

public class Dbstat extends CoreBuiltinBase {
	
	public final static CoreProcInfo info = new CoreProcInfo();
	static {
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
		info.description = "Display statistics about the database.";
		info.usage = "dbstat [-v] [-a]";
			}
	public static final CoreProcInfo getProcInfo() {
		return info;
	}
	
	private static final ShowDatabaseProps databaseProperties = new ShowDatabaseProps();
	
	@Override
	public int builtinMain() {
		String s;
		boolean verbose = false;
		boolean demandAccuracy = false;
		// Flags may come in any order and may repeat; -v sets verbose, -a sets demandAccuracy, and
		// any other argument is ignored.
		while (hasMoreArgs()) {
			s = nextStringArg("");
			if (s.equals("-v"))
				verbose = true;
			else if (s.equals("-a"))
				demandAccuracy = true;
		}
		try {
			stdout.println(CoreDatabaseServer.getDbStat(verbose,demandAccuracy));
			
			stdout.println(databaseProperties.show());
			
			return 0;
		} catch (Exception e) {
			showException(e);
		}
		
		return 2;
	}
	
}
