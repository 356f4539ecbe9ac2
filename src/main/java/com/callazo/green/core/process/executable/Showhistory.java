/*
 * Shell command that prints the database history table to stdout by handing the command's writer
 * to CJAboutInfo.writeDbHistory; it reads no arguments and returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.utility.CJAboutInfo;

public class Showhistory extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 252;
        info.description = "Show the contents of the history table";
        info.usage = "showhistory";
    }

    /**Return the static ProcInfo object associated with this command.
     *
     * @return  a reference to the ProcInfo instance
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        // A new CJAboutInfo is created on every run, and its output goes directly to this
        // command's stdout.
        new CJAboutInfo().writeDbHistory(stdout);
        return 0;
    }
}
