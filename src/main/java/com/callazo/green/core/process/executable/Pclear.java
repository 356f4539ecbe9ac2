/*
 * Clears the parameter flag on the working node and on everything beneath it by delegating to
 * ParameterUpload.clearPflags. A TreeWalkerException from that walk is printed to stdout and gives
 * exit code 2. Success gives 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

/** Clear 'p'arameter flags. */
public class Pclear extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType    = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType    = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Clear 'p' flag.";
        info.usage       =
              "pclear         : clear 'p'arameter flag from all nodes here and below.\r\n"
        ;
    }

    public static final CoreProcInfo getProcInfo() { return info; }


    public int builtinMain()
    {
        try
        {
            ParameterUpload.clearPflags(getCurrentNode());
            return 0;
        }
        catch(TreeWalkerException e)
        {
            stdout.println("Error: " + e.getMessage());
            return 2;
        }
    }
}
