/*
 * Prints the users who are logged in, through SystemInformationWriter; with -v it also lists users
 * created by the system.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.main.diagnostics.SystemInformationWriter;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.PrintWriter;
import java.util.List;

public class Whoson extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;    // user type options are USERTYPE_DEVELOPER, USERTYPE_SYSTEM, or USERTYPE_NORMAL
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;    // help type options are HELPTYPE_DEVELOPER, HELPTYPE_UNCOMMON, or HELPTYPE_COMMON
        info.description = "Shows users that are currently logged in.";  // small one-line description of the command
        info.usage = "whoson [-v]";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * A missing argument defaults to "", and any value other than -v gives the normal list. The
     * command always returns 0.
     */
    public int builtinMain()
    {
        String subcommand = nextStringArg("");

        List sessionList = null;

        if (subcommand.equals("-v"))
            new SystemInformationWriter(stdout).appendWhosOnIncludingSystemCreatedUsers();
        else
            new SystemInformationWriter(stdout).appendWhosOn();

        return 0;
    }

    public static void writeUserList(List sessionList, PrintWriter pw)
    {
    }
}
