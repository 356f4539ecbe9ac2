/*
 * Shell command that resets tracing so that only one class is traced: every filter goes to OFF,
 * then a single class name is enabled at GENERAL level.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.utility.PrefixedTraceFacade;

import java.awt.Color;

public class Traceccn
extends CoreCommandBase {
    private static final CJTrace trace = new CJTrace(Traceccn.class);
    public static final CoreProcInfo info;

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Turns tracing on for CCN Comm Timing";
        info.usage = "";
        info.allowNotLoggedIn = true;
    }

    public int commandMain() {
        CJTrace.setDefaults(CJTrace.OFF, Color.BLACK);
        // The wildcard filter is applied before the single-class filter; the command takes no
        // arguments and always returns 0.
        CJTrace.applyFilter("*", CJTrace.OFF);
        new PrefixedTraceFacade("dummy", trace);
        CJTrace.applyFilter("com.callazo.green.core.ccn.TraceDelegate", CJTrace.GENERAL);
        return 0;
    }
}
