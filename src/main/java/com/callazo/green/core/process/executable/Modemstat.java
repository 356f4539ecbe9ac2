/*
 * Prints modem status gathered by CommunicationsInformation to the command's stdout and always
 * returns 0. The command is hidden from help and is registered with a fixed user privilege value.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.main.diagnostics.CommunicationsInformation;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

/**
 * Implements the modemstat command.
 */
public class Modemstat extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
		info.userType = info.USERTYPE_NORMAL;
		info.helpType = info.HELPTYPE_HIDDEN;
		info.userPriv = 0xfc;
		info.description = "Displays modem information.";	
		info.usage = 
			"modemstat";
	}
	
    public static final CoreProcInfo getProcInfo()
    {
    	return info;
    }

    public int builtinMain() {
        CommunicationsInformation.appendModemStatus(stdout);
        return 0;
    }
}
