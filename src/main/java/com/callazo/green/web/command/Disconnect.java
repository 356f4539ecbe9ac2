package com.callazo.green.web.command;

import com.callazo.green.core.comm.connection.ConnectionManager;

/**
 * This class implements the "Disconnect" command, which is
 * invoked at the manual URL level, i.e. 'manual/cmd=disconnect'.
 */
public class Disconnect extends AbstractCommand
{
	/**
	 * Execute the "Disconnect" command.
	 * 
	 * 
	 * @throws Exception
	 */
	public int execute()	
		throws Exception
	{	
		// Disconnects the operator's connections for this session and always reports success.
		ManualCommandContext	thisContext = (ManualCommandContext)commandContext;

		ConnectionManager.disconnectUser(thisContext.wbs);
		return EXEC_OK;
	}
}
