/*
 * A developer command keeps one process-wide compression flag in a public static field. Loading
 * the class fills in the help metadata, and builtinMain reads one optional argument to toggle, set
 * or report the flag.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

/**
 * JSP extension command to toggle the compression of html output strings prior to sending.
 *
 */

public class Compression extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Toggles compression of jsp content as it is sent to browser";
        info.usage = "compression [on|off|true|false|state] .... if you do not specify 'on' or 'off' this" +
                " command will toggle. 'state' show the current state.";
    }

    /**
     * True means disabled. It starts false, so compression starts enabled.
     */
    public static boolean disable = false;

    public static final CoreProcInfo getProcInfo(){    return info;  }

    /**
     * toggles or sets the compression flag, or reports its current state
     */
    @Override
    public int builtinMain()
    {
        String doDisable = nextStringArg(null);
        // With no argument the flag flips. "on" or "true" enables it, and any other word, such as
        // "off" or "yes", disables it.
        if (doDisable == null)
            disable = !disable;
        else if (doDisable.equals("state"))
        {
            stdout.println("Compression is " + (disable ? "disabled" : "enabled"));
            // Returns before the "now" line and leaves the flag unchanged.
            return 0;
        }
        else
            disable = ! (doDisable.equals("true") || doDisable.equals("on"));
        stdout.println ("Compression is now " + (disable ? "disabled" : "enabled"));
        return 0;
    }
}
