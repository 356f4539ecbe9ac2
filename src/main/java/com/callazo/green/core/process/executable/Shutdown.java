package com.callazo.green.core.process.executable;

import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreWriter;

/**
 * Shell command that stops or restarts the server after asking the user to confirm.
 */
public class Shutdown extends CoreCommandBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = 213;
        info.description = "Shutdown the server.";
        info.usage = "shutdown ([normal] | problem | restart)";
    }

    /**Map a shutdown keyword to its exit code; an empty keyword means normal.
     *
     * @return the exit code, or null if the keyword is not recognized
     */
    public static CoreApp.ExitCode getExitCode(String cmd)
    {

        // Keywords are matched case-insensitively; a null cmd throws NullPointerException, which
        // is why commandMain passes "" as the default.
        if ((cmd.equals("")) || (cmd.equalsIgnoreCase("normal")))
            return CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW;

        else if (cmd.equalsIgnoreCase("problem"))
            return CoreApp.ExitCode.SHUTDOWN_PROBLEM_NOW;
        else if (cmd.equalsIgnoreCase("restart"))
            return CoreApp.ExitCode.SHUTDOWN_AND_RESTART;
        else
            return null;
    }

    /**Return the static ProcInfo object associated with this command.
     *
     * @return  a reference to the ProcInfo instance
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**Asks for confirmation, then shuts the server down with the requested exit code.
     *
     * @return the exit code: 0 for success
     */
    public int commandMain()
    {
        if (!areYouSure())
        {
            stdout.println("shutdown cancelled.");
            // A cancelled shutdown still returns 0, the same code as success.
            return 0;
        }
        return doCommand(stdout, nextStringArg(""));
    }

    /**
     * Prints a message and then calls CoreApp.shutdown with the mode; an unrecognized keyword is
     * reported and the command still returns 0.
     */
    protected static int doCommand(CoreWriter stdout, String param)
    {
        CoreApp.ExitCode mode = getExitCode(param);
        if (mode == CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW)
        {
            stdout.println("Server terminating.");
            CoreApp.shutdown(mode);
        }
        else if (mode == CoreApp.ExitCode.SHUTDOWN_PROBLEM_NOW)
        {
            stdout.println("Server terminating with problem code.");
            CoreApp.shutdown(mode);
        }
        else if (mode == CoreApp.ExitCode.SHUTDOWN_AND_RESTART)
        {
            stdout.println("Server restarting...");
            CoreApp.shutdown(mode);
        }
        else
        {
            stdout.println("Unrecognized shut down code.  Ignoring.");
        }

        return 0;
    }
}
