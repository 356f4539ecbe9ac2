/*
 * Implements a shell command that, depending on its first argument, calls
 * FWEXUtility.sendUnconfirmedResetCounters on the current node's device, prints the device's
 * current log, or has FWEXDeviceLogs write the archived logs to a named file. The static info
 * block holds the help text and access settings, which are returned by getProcInfo.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.gcp.fwex.FWEXDeviceLogs;
import com.callazo.green.core.gcp.fwex.FWEXUtility;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Devicelogs extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();


    ////////////////////////////////////////////////////////////////////////////
    // Class static code block
    ////////////////////////////////////////////////////////////////////////////

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 0xd6;
        info.description = "Allows the user to read the logs from a device.";
        info.usage =
        "devicelogs current ................ : show the current log from the device.\r\n" +
        "devicelogs archived <fileName> .... : save archived logs from the device to the logs folder.\r\n" +
        "devicelogs clear .................. : clears the logs.";
    }

    /**
     * Passed unchanged as the last argument to both log reads; the clear branch does not use it.
     */
    private static final int NUMBER_OF_TRIES = 3;

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        FWEXDeviceLogs deviceLogs = new FWEXDeviceLogs();
        // The three keywords are tested in turn against the argument stream, and the if/else chain
        // below acts on them in the order clear, current, archived.
        boolean clear = nextStringArgIs("clear");
        boolean current = nextStringArgIs("current");
        boolean archive = nextStringArgIs("archived");
        
        // Defaults to archived_logs.zip when no further argument is given; it is read for every
        // keyword but only used by the archived branch.
        String fileName = nextStringArg("archived_logs.zip");
              
        try
        {
            if (clear)
            {
                // If findMyDevice returns something other than a CoreHWDevice, the
                // ClassCastException is caught below and reported like any other failure.
                CoreHWDevice deviceNode = (CoreHWDevice) currentNode.findMyDevice();
                FWEXUtility.sendUnconfirmedResetCounters(deviceNode, false);
            }
            else if (current)
                stdout.println(deviceLogs.readCurrentLogsFromDevice(currentNode, NUMBER_OF_TRIES));
            else if (archive)
                deviceLogs.readArchivedLogsFromDevice(currentNode, fileName, NUMBER_OF_TRIES);
            else 
            {
                // No recognised keyword: the usage text is printed and the result is 0, the same
                // code as success.
                showUsage(info);
                return 0;
            }
            
            return 0;
        }
        catch(Exception e)
        {
            // Any exception from the device helpers ends the command with exit code 2 and its
            // message on stderr.
            stderr.println("Could not get logs: " + e.getMessage());
            return 2;
        }
    }

}
