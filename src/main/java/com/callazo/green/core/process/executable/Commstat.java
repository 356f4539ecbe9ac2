/*
 * Prints the diagnostic status of every defined connection to the command's output through
 * CommunicationsInformation; any exception is shown, and the command still returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.main.diagnostics.CommunicationsInformation;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Commstat
    extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType    = info.USERTYPE_NORMAL;
        info.helpType    = info.HELPTYPE_COMMON;
        info.description = "This will dump out a complete set of diagnostic information for each defined connection.";
    }


    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        try
        {
             CommunicationsInformation.appendStatus(stdout);
        }
        catch (Exception e)
        {
            // Errors are shown to the user, not passed on, so the exit status stays 0.
            showException(e);
        }

        return 0;
    }
}
