/*
 * Implements a developer command that makes the current node fresh, optionally together with its
 * subtree. builtinMain feeds up to six arguments through setVariable, which sets the boolean
 * fields and the timeout. getBitmask then folds those fields into the flag word passed to
 * makeFresh along with the timeout. The command prints the chosen options, times the call, and
 * returns 0 on success, or 2 when makeFresh returns false or throws.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Date;

public class Makefresh extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    public static final CoreProcInfo getProcInfo() {return info;}
    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Makes current node (and maybe those below it) fresh.";
        info.usage = "makefresh [tree] [wait] [force] [ignorebusy] [priority_high] [-t <timeout in seconds>] .... Makes current node fresh (and its children if 'tree' is selected).\r\n";
    }
    
    /*
        Command variables
    */

    private boolean tree = false;
    private boolean wait = false;
    private boolean force = false;
    private boolean ignorebusy = false;
    private boolean priority_high = false;
    /**
     * -1 means no timeout was given; any other value is in milliseconds.
     */
    private int timeout = -1;

    /*
        utility methods
    */

    public void setVariable(String arg)
    {
        // Unrecognized words, including the empty default for an absent argument, leave every
        // field unchanged.
        if (arg.equals("tree"))
        {
            tree = true;
        } else if (arg.equals("wait"))
        {
            wait = true;
        } else if (arg.equals("force"))
        {
            force = true;
        } else if (arg.equals("ignorebusy"))
        {
            ignorebusy = true;
        } else if (arg.equals("priority_high"))
        {
            priority_high = true;
        } else if (arg.equals("-t"))
        {
            // -t reads the following argument as seconds and converts it to milliseconds, so -t 30
            // gives 30000. A value of -1 or below, including the -1 default, keeps -1.
            timeout = nextIntArg(-1);
            timeout = (timeout > -1 ? timeout * 1000 : -1);
        }
    }

    public int getBitmask()
    {
        // The flag values are wait 1, ignorebusy 2, force 4, tree 8 and priority_high 16. For
        // example, tree and force together give 12.
        int bitmask = 0;

        if (tree) {
            bitmask = bitmask | 8;
        }
        if (wait) {
            bitmask = bitmask | 1;
        }
        if (force) {
            bitmask = bitmask | 4;
        }
        if (ignorebusy) {
            bitmask = bitmask | 2;
        }
        if (priority_high) {
            bitmask = bitmask | 0x10;
        }
        return bitmask;
    }

    /*
            Command methods
    */

    public int builtinMain()
    {
        // Arguments are lowercased, so TREE works like tree. The -t call also reads its number
        // from the same argument stream, so that number is never treated as an option word by a
        // later call.
        setVariable (nextStringArg("").toLowerCase());
        setVariable (nextStringArg("").toLowerCase());
        setVariable (nextStringArg("").toLowerCase());
        setVariable (nextStringArg("").toLowerCase());
        setVariable (nextStringArg("").toLowerCase());
        setVariable (nextStringArg("").toLowerCase());

        int   bitmask = getBitmask();
        String params = "DEFAULT" + (tree ? " + TREE": "")
                                  + (wait ? " + WAIT": "")
                                  + (force ? " + FORCE": "")
                                  + (ignorebusy ? " + IGNOREBUSY": "")
                                  + (priority_high ? " + PRIORITY_HIGH": "");
        stdout.println ("calling makeFresh(" + params + ", " + Integer.toString (timeout) + ")");
       
        Date startTime = new Date();
       
        boolean fSuccessful = false;
        try
        {
            fSuccessful = (getCurrentNode().makeFresh(bitmask, timeout));
        } catch (CJException e)
        {
            fSuccessful = false;
            stderr.println("Error making " + getCurrentNode() + " fresh.  Error was " + e.getMessage());
            return 2;
        }

       Date stopTime = new Date();
       // The duration is the wall-clock time in milliseconds of the makeFresh call alone.
       long duration = stopTime.getTime() - startTime.getTime();
       if (fSuccessful) {
           stdout.println ("Status: EXEC_OK  Duration (msecs): " + Long.toString (duration));
       } else {
           stderr.println ("Status: EXEC_ERROR  Duration (msecs): " + Long.toString (duration));
           return 2;
       }
       return 0;
    }

}
