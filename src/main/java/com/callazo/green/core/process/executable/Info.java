/*
 * Implements the info command, which prints recent trace messages held by the console trace
 * listener and is marked as usable without logging in. The first argument is the record count,
 * defaulting to 30, and a following "full" asks Debug.doMessages to print whole messages. When
 * console tracing is off there is no listener, so it prints how to enable tracing and still
 * returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.trace.ArrayStoreTraceListener;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Info extends CoreCommandBase {
    public static final CoreProcInfo info;

    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Views recent info messages.";
        info.usage = "info [<number> [full]] \r\n" +
                "Where: <number> is the number of records to show - defaults to 30\r\n" +
                "       full     requests to show the entire message rather than \r\n" +
                "                just the first 78 chars";
        info.allowNotLoggedIn = true;
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int commandMain() {
        int max = nextIntArg(30);
        boolean full = nextStringArgIs("full");

        ArrayStoreTraceListener console = CJTrace.getConsoleListener();
        if (console == null) {
            stdout.println("Console debugging is disabled - use command \"debug init\" to enable");
            return 0;
        }

        Debug.doMessages(console.getMessages(1, max), full, stdout);

        return 0;
    }

}
