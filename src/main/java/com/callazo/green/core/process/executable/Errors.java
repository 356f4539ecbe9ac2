/*
 * Prints recent messages held by the console trace listener, or a hint when console debugging has
 * not been enabled.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.trace.ArrayStoreTraceListener;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Errors extends CoreCommandBase
{
    public final static CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Views recent error messages.";
        info.usage = "errors [<number> [full]] \r\n" +
                "Where: <number> is the number of records to show - defaults to 30\r\n" +
                "       full     requests to show the entire message rather than \r\n" +
                "                just the first 78 chars";
        info.allowNotLoggedIn = true;
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int commandMain()
    {
        // The count defaults to 30 and must precede the optional "full" word.
        int max = nextIntArg(30);

        boolean full = nextStringArgIs("full");

        // A null listener means console tracing was never started. Otherwise the fetched records
        // are formatted by Debug.doMessages onto stdout. Both cases return 0.
        ArrayStoreTraceListener console = CJTrace.getConsoleListener();
        if (console == null)
            stdout.println("Console debugging is disabled - use command \"debug init\" to enable");
        else
            Debug.doMessages(console.getMessages(2, max), full, stdout);

        return 0;
    }
}
