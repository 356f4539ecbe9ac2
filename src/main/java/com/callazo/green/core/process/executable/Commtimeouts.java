/*
 * Prints a heading and then the communication timeouts in use, as supplied by
 * CommunicationsInformation, to the command's output; takes no arguments and always returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.main.diagnostics.CommunicationsInformation;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Commtimeouts
    extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType    = info.USERTYPE_DEVELOPER;
        info.helpType    = info.HELPTYPE_DEVELOPER;
        info.description = "Displays communication timeouts as used in system.";
        info.usage       = "commtimeouts";
    }


    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        stdout.println("****Communication timeouts*****");
        CommunicationsInformation.appendCommTimeouts(stdout);

        return 0;
    }
}
