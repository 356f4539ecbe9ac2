/*
 * Implements a developer command, usable without logging in, that overwrites the stored database
 * version and product details for a named system with the running product's values. commandMain
 * reads the current version table and prints it beside the new values. Only after a yes answer
 * does it open the database in tools mode, write the version and product, and close it. A
 * CJException at any step is printed, and that path still returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Repairdbversion extends CoreCommandBase
{
	static public final CoreProcInfo info = new CoreProcInfo();
	static
	{
		info.userType = CoreProcInfo.USERTYPE_DEVELOPER ;
		info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER ;
		info.description = "Writes to the database version (use only as directed).";
		info.usage = "repairtdbversion <systemname>      sets db for <systemname> to current version";
		info.allowNotLoggedIn = true;
	}

	public static final CoreProcInfo getProcInfo()
	{
		return(info);
	}

	@Override
	public int commandMain()
	{
		String systemDir = nextStringArg("");
		try
		{
			CoreDatabaseServer.VersionTableInfo table = CoreDatabaseServer.openAndGetVersionInfo(systemDir);
			// Each value is sized to 25 characters to fill the 25-character columns under the
			// header rule.
			String curVersion = CJIO.formatToLength(table.version, 25, true);
			String curProductKey = CJIO.formatToLength(table.productKey, 25, true);
			String curProductName = CJIO.formatToLength(table.productName, 25, true);
			String curProductVersion = CJIO.formatToLength(table.productVersion, 25, true);

			// The new version string is the server revision and the database.subversion property
			// joined by a dot.
			String newVersion = CJIO.formatToLength(CJProduct.getServerRevision() + "." + CJProduct.getProperty("database.subversion"), 25, true);
			String newProductKey = CJIO.formatToLength(CoreProduct.getKey(), 25, true);
			String newProductName = CJIO.formatToLength(CoreProduct.getDistProductName(), 25, true);
			String newProductVersion = CJIO.formatToLength(CoreProduct.getVersion(), 25, true);

			stdout.println();
			stdout.println("Column Name         Current Value                 New Value                ");
			stdout.println("===============     =========================     =========================");

			stdout.println("Version             " + curVersion + "     "+ newVersion);
			stdout.println("Product Key         " + curProductKey + "     "+ newProductKey);
			stdout.println("Product Name        " + curProductName + "     "+ newProductName);
			stdout.println("Product Version     " + curProductVersion + "     "+ newProductVersion);
			stdout.println();

			stdout.println("Are you sure you want this change?");
			// A no answer skips every write step below.
			if (getYesNo())
			{
				// The two setters run against the database opened here. If one throws, close is
				// skipped and the CJException handler reports the failure.
				CoreDatabaseServer.open(systemDir, false, false, CoreDatabaseServer.TOOLS_MODE);
				CoreDatabaseServer.setCurrentDbVersion();
				CoreDatabaseServer.setCurrentDbProduct();
				CoreDatabaseServer.close();
				stdout.println("Set database to current version and product.");
			}
			else
			{
				stdout.println("Operation cancelled.");
			}
		}
		catch(CJException e)
		{
			stdout.println("set database version failed: "+e);
		}
		return(0);
	}
}
