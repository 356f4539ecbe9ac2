/*
 * Developer shell command that fires simulated events from the current node. It can raise an
 * alarm, return-to-normal or module alarm through SimulateEvent, a system event through
 * EventRequestProcessor.systemError, or a back-dated series of alarm/return pairs. The first
 * argument picks the branch, and the helper it calls reads any later arguments. Unknown keywords
 * do nothing and still return 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.event.SimulateEvent;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Calendar;

public class Simevent extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Simulates an event.";
        info.usage = "simevent system [info|error|critical] or \r\n" +
                "simevent [alarm|return|module] \r\n" +
                "simevent history count\r\n";
    }

    /**
     * Return the static ProcInfo object associated with
     * this command.
     *
     * @return a reference to the ProcInfo instance
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        String startType = nextStringArg(null);

        // With no keyword, the usage text is printed and the command still succeeds.
        if (startType == null)
        {
            stdout.println("Usage: " + info.usage);
            return 0;
        }

        if (startType.equalsIgnoreCase("alarm"))
        {
            SimulateEvent.doRunAlarmSimulate(getCurrentNode());
        }
        else if (startType.equalsIgnoreCase("return"))
        {
            SimulateEvent.doRunRTNSimulate(getCurrentNode());
        }
        else if (startType.equalsIgnoreCase("module"))
        {
            SimulateEvent.doRunModuleAlarmSimulate(getCurrentNode());
        }
        else if (startType.equalsIgnoreCase("system"))
        {
            generateSystemEvent();
        }
        else if (startType.equalsIgnoreCase("history"))
        {
            generateHistory();
        }
        return 0;
    }

    private void generateHistory()
    {
        int numPastAlarmPairs = nextIntArg(1);

        // start on the hour, one hour back per alarm pair
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        CoreNode currentNode = getCurrentNode();
        // Example at 14:37 with 3 pairs: the time is truncated to 14:00 and moved back to 11:00.
        // The loop then yields alarms at 12:00, 13:00 and 14:00, each followed by a return one
        // minute later.
        cal.add(Calendar.HOUR, -1 * numPastAlarmPairs);

        while (numPastAlarmPairs-- > 0)
        {
            cal.add(Calendar.HOUR, 1);

            // The minute is reset because the previous iteration left it at 1.
            cal.set(Calendar.MINUTE, 0);
            SimulateEvent.doRunAlarmSimulate(currentNode, cal.getTime());

            cal.set(Calendar.MINUTE, 1);
            SimulateEvent.doRunRTNSimulate(currentNode, cal.getTime());
        }
    }

    private void generateSystemEvent()
    {
        String etype = nextStringArg(null);
        String shortText = "Short text for test system event";
        String longText = "Long text for test system event";

        if (etype == null)
        {
            stdout.println("Usage: " + info.usage);
            return;
        }
        // Severity 3 applies to info and to any other unmatched word; error gives 2 and critical
        // gives 1.
        int severity = 3;

        if (etype.equalsIgnoreCase("error"))
        {
            severity = 2;
        }
        else if (etype.equalsIgnoreCase("critical"))
        {
            severity = 1;
        }

        try
        {
            // By default the event is placed at the real root's dbid.
            long locDbid = HSUtil.getRealRootDbid();
            // for these nodes the event is located at the current node instead of the root
            if ((getCurrentNode().isInCategory(2105344)) || (getCurrentNode().getNodeType() == 9))
                locDbid = getCurrentNode().getDbid();
            EventRequestProcessor.systemError(severity, shortText, longText, locDbid);
        } catch (CoreEventManagerException e)
        {
            // Failures are reported on stdout, and builtinMain still returns 0.
            stdout.println("Failed: " + e.getMessage());
        }

    }
}
