/*
 * Builtin command that makes the node with a given dbid the current working node, but only if the
 * user has view privilege on it; a lookup or access failure is printed to stdout and gives exit
 * code 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Gotodbid extends CoreBuiltinBase 
{
	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;

		info.description =
				"Change current working node by dbid.";
		info.usage =
				"gotodbid <dbid>    change current working node to the one with <dbid>";
	}
	public static final CoreProcInfo getProcInfo() { return info; }

	@Override
	public int builtinMain() 
	{
		String arg = nextStringArg("-1");
		long dbid;
		try
		{
			// Text that CoreDbid.parseDbid rejects with NumberFormatException is retried as a
			// plain decimal long.
			dbid = CoreDbid.parseDbid( arg );
		}
		catch ( NumberFormatException e )
		{
			dbid = Long.parseLong( arg );
		}
		
		// -1 is the default when no argument is given, so a missing dbid exits with 2 before any
		// lookup.
		if ( dbid == -1)
			return 2;
		
		try
		{
			CoreNode dbidNode = currentNode.getSession().getNode( dbid );
			if( dbidNode.hasViewPriv())
				setCurrentNode( dbidNode);
			else
				throw new Exception( "access failed");
		}catch( Exception e )
		{
			stdout.println( e.toString());
			return 2;
		}
		
		return 0;
	}
}
