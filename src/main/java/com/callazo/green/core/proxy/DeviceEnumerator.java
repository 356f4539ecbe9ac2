package com.callazo.green.core.proxy;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.util.List;
import java.util.TreeSet;

public class DeviceEnumerator
{
   /**
    * Sorted so allocateNext can walk upward with higher() through runs of consecutive taken
    * numbers.
    */
   TreeSet<Integer> deviceNumbers = new TreeSet<Integer>();
    int deviceInstanceBase = 0;
    boolean isActive = false;

    public DeviceEnumerator()
    {

    }
    public DeviceEnumerator(boolean isActive)
    {
        this.isActive = isActive;
    }

    /**
     * Creates a new device enumerator based on the devices in the tree system config
     * @param session the session used to read the system config and the devices
     */
    public DeviceEnumerator(CoreDataSession session)
    {
        // System and event recipient IDs are always reserved, so they are never handed out.
        deviceNumbers.add(CoreHWDevice.getSystemDeviceID(session));
        deviceNumbers.add(CoreHWDevice.getEventRecipientDeviceID(session));
        CoreNode defDevInstBase = session.getExpectedNode(
             "/trees/config/system/toolsettings/deviceinstance_base");
        deviceInstanceBase = defDevInstBase.getIntAttribute(CoreNodeConstants.VALUE);
 
        List<CoreNode> devices = CoreHWDevice.getAllDevices(session);
        for (CoreNode device: devices)
        {
            // Discovered devices are skipped; only their numbers are free to allocate.
            if (device.isDiscovered())
                continue;
            deviceNumbers.add(((CoreHWDevice)device).getDeviceNumber());
        }
    }
    
    /**
     * Adds the deviceNumber to the reservations list
     * @param deviceNumber the number attempting to be reserved

     * @return true if the reservation was successful, otherwise false
     */
    public boolean reserve(int deviceNumber)
    {
        // An inactive enumerator refuses every reservation; a duplicate number also returns false.
        return isActive() && deviceNumbers.add(deviceNumber);
    }
    
    /**
     * @return next available device number, starting at the device instance base
     */
    public int allocateNext()
    {
        int allocatedDeviceNumber = 0;
        int tryDevNum = deviceInstanceBase;

        // The base itself is returned when free. allocateNext never reserves what it returns, so
        // two calls give the same number unless it is reserved in between.
        if (!deviceNumbers.contains(tryDevNum)) return tryDevNum;

        // Zero doubles as "not found", so this loop could never end on a result of 0; the base is
        // checked first for that reason. Example: base 100, taken {100,101,102,105} gives 103.
        while (allocatedDeviceNumber == 0)
        {
            // No need to check lower because we already know tryDevNum is the highest
            // number less than the next
            Integer nextDeviceNum = deviceNumbers.higher(tryDevNum);
            if (nextDeviceNum == null)
            {
                allocatedDeviceNumber = tryDevNum + 1;
                continue;
            }
            if (nextDeviceNum - tryDevNum > 1)
            {
                allocatedDeviceNumber = tryDevNum + 1;
                continue;
            }
            tryDevNum = nextDeviceNum;
        }
        return allocatedDeviceNumber;
    }

    /**
     * Checks to see if <code>deviceNumber</code> is unique within the set of already reserved device numbers
     * @param deviceNumber the number to be checked
     * @return returns true if deviceNumber is not in the reservation list, otherwise false
     */
    public boolean isUnique(int deviceNumber)
    {
        return !deviceNumbers.contains(deviceNumber);
    }

    /**
     * @return true if reservation list contains at least one reservation or,
     * the enumerator is set to active
     */
    public boolean isActive()
    {
        // Any held number makes the enumerator active even when built with isActive false, which
        // is always the case after the session constructor.
        return isActive || deviceNumbers.size() > 0;
    }

    /**
     * @return number of device numbers that have been reserved
     */
    public int size()
    {
        return deviceNumbers.size();
    }
}
