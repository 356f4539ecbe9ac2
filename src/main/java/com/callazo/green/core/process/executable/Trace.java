/*
 * Shell command that starts or stops the trace window through TracerFrame's static controls; it
 * may run before login.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.trace.TracerFrame;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Trace
extends CoreCommandBase {
    public static final CoreProcInfo info;

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Turns tracing on or off";
        info.usage = "trace [on] : (default) turns trace window on\r\ntrace off : turns trace window off";
        info.allowNotLoggedIn = true;
    }

    public int commandMain() {
        // With no argument the subcommand is "on"; any word other than on or off gives a usage
        // error.
        String subcommand = this.nextStringArg("on");
        if (subcommand.equals("on")) {
            return this.doOn();
        }
        if (subcommand.equals("off")) {
            return this.doOff();
        }
        return this.usageError();
    }

    /**
     * Both handlers report success, since the tracer calls return nothing to check.
     */
    private int doOn() {
        TracerFrame.startTracer();
        return 0;
    }

    private int doOff() {
        TracerFrame.stopTracer();
        return 0;
    }
}
