/*
 * Prints how long the system has been running. The millisecond uptime is split into whole days,
 * hours and minutes, seconds are dropped, and hours and minutes are shown through padNumToLength
 * with length 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Uptime extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Shows the uptime of the system";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }


    public int commandMain()
    {
        // Example: 90,061,000 ms gives 1 day, then 3,661,000 ms left, 1 hour, then 61,000 ms, 1
        // minute, so the output is "1 day" followed by hours 1 and minutes 1.
        long uptime = Core.getSystemUptime();

        int days = (int) (uptime / (1000L * 60 * 60 * 24));
        uptime -= (long) days * (1000 * 60 * 60 * 24);
        // Casting to int before dividing is fine here because whole days were just removed, which
        // leaves less than 86,400,000 ms.
        int hours = (int) uptime / (1000 * 60 * 60);
        uptime -= hours * (1000 * 60 * 60);
        int minutes = (int) uptime / (1000 * 60);
        uptime -= minutes * (1000 * 60);

        stdout.print("System has been running ");

        // Days appear only when there is at least one, with the plural "s" for any count other
        // than 1.
        if (days > 0) stdout.print(days + " day" + (days == 1 ? "" : "s") + " ");
        stdout.println(CJIO.padNumToLength(Integer.toString(hours), 2) + ":" + CJIO.padNumToLength(Integer.toString(minutes), 2) + " hours.");

        return 0;
    }
}
