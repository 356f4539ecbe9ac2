/*
 * Developer command that finds the driver node above the current node, asks
 * DriverAppManager.singleton for the matching DeviceDriver, and prints that object's toString. Any
 * exception is passed to showException, and the command still returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.driversupport.data.impl.DriverAppManager;
import com.callazo.purple.driver.api.DeviceDriver;

public class Driverapi extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "driverapi related commands.";
        info.usage = getBACnetHelp();
    }

    /**
     * Used by the static block to fill info.usage.
     */
    static String getBACnetHelp()
    {
        return "driverapi .......................loads driver and returns description of the driver that was loaded\r\n";
    }


    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }


    public int builtinMain()
    {
        try
        {
            CoreNode driver = currentNode.findMyDriver();
            DeviceDriver deviceDriver = DriverAppManager.singleton.getDeviceDriver(driver);
            stdout.println(deviceDriver.toString());
        }
        catch (Exception e)
        {
            // Failures, including a NullPointerException from printing a null driver, are shown
            // here; the exit code stays 0.
            showException(e);
        }
        return 0;
    }

}
