/*
 * Implements reportdebug, which routes one DebugUtils output type (result data, query, meta info
 * or PDF) to the JVM's System.out, the session's stdout, or a .text file under the product base
 * directory; "off" detaches every type. Before a writer is replaced or cleared, the old one is
 * closed unless it is one of the two console writers.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.report.DebugUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

public class Reportdebug extends CoreBuiltinBase
{
	/**
	 * Created once so turnoff can recognize it by identity and never close System.out.
	 */
	private static final OutputStreamWriter systemOutWriter;

	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
		CoreProcInfo userInfo = info;
		userInfo.userType = CoreProcInfo.USERTYPE_DEVELOPER;
		userInfo.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
		userInfo.description = "Allows the data, query, or meta data of a running report to be dumped to a file or console or telnet client";
		userInfo.usage =
			"Reportdebug [off|data|meta|query|pdf] [filename|stdout|telnet]";

		systemOutWriter = new OutputStreamWriter(System.out);
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	public int builtinMain()
	{
		try
		{
			String subcommand = nextStringArg("");
			return setReportOptions(subcommand);
		}
		catch(Exception e)
		{
			stdout.println ("Exception occured:"+e.toString());
			return 2;
		}
	}

	/**
	 * Subcommands match case-insensitively and the destination defaults to stdout; an unknown
	 * subcommand, including an empty one, prints a message yet still returns 0.
	 */
	private int setReportOptions(String command) throws Exception
	{
		DebugUtils.OutputType type = null;


		if(command.equalsIgnoreCase("data"))
			type = DebugUtils.OutputType.RESULT;
		else if(command.equalsIgnoreCase("query"))
			type = DebugUtils.OutputType.QUERY;
		else if(command.equalsIgnoreCase("meta"))
			type = DebugUtils.OutputType.META;
		else if(command.equalsIgnoreCase("PDF"))
			type = DebugUtils.OutputType.PDF;

		if(type!=null)
		{
			String fileName = nextStringArg("stdout");

			turnoff(DebugUtils.getDebugOutputWriter(type));

			if(fileName.equalsIgnoreCase("stdout"))
			{
				DebugUtils.setDebugOutputWriter(type,systemOutWriter);
			}
			else if(fileName.equalsIgnoreCase("telnet"))
			{
				DebugUtils.setDebugOutputWriter(type,stdout);
			}
			else
			{
				// A file name is resolved under the base directory and must carry the .text
				// extension.
				File file = new File(CJProductDirectories.getBaseDir(), fileName);
				assertDescendencyAndExtension(CJProductDirectories.getBaseDir(), ".text", file);
				DebugUtils.setDebugOutputWriter(type,new BufferedWriter(new FileWriter(file)));
			}
		}
		else if(command.equalsIgnoreCase("off"))
		{
			for(DebugUtils.OutputType outType: DebugUtils.OutputType.values())
			{
				turnoff(DebugUtils.getDebugOutputWriter(outType));
				DebugUtils.setDebugOutputWriter(outType,null);
			}
		}
		else
		{
			stdout.print("Unknown option ["+command+"]");
		}
		return 0;
	}

	private void turnoff(Writer writer)
	{
		if(writer!=null && writer != systemOutWriter && writer!=stdout)
		{
			IOUtils.closeQuietly(writer);
		}
	}
}
