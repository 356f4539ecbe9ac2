package com.callazo.green.config.utility;

import com.callazo.green.config.controller.StatusBar;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.integrity.DeviceIntegrityCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This core class offers utility methods relating to device instance numbers and SGMP addressing.
 *
 */
public class InstanceNumberAssistant
{

    public class Holder implements Comparator
    {
        public Integer instanceNumber;
        public String devicePath;
        public String deviceName;

        public Holder()
        {
        }

        public Holder(int instanceNumber, CoreNode node)
        {
            this.instanceNumber = instanceNumber;
            this.devicePath = node.getPath();
            this.deviceName = node.getDisplayName();
        } // end of ctor

        public String toString()
        {
            return instanceNumber.toString() + " " + deviceName;
        } // end of toString()

        public int compare(Object o1, Object o2)
        {
            try
            {
                Holder arg0 = (Holder) o1;
                Holder arg1 = (Holder) o2;

                // Equal instance numbers return 0, so the stable sort keeps them in the order found. It
                // works only as a sort comparator.
                if (arg0.instanceNumber.intValue() < arg1.instanceNumber.intValue())
                    return -1;
                else if (arg0.instanceNumber.intValue() == arg1.instanceNumber.intValue())
                    return 0;
                else
                    return 1;
            } // end try
            catch (Exception e)
            {
                // A null instanceNumber or a non-Holder ends up here.
                return 1; // if anything goes wrong, claim the first object is bigger
            } // end catch
        } // end of compare()
    } // end of class Holder

    private StatusBar statusBar;
    private DatabaseLord databaseLord;

    public InstanceNumberAssistant(StatusBar statusBar, DatabaseLord databaseLord)
    {
        this.statusBar = statusBar;
        this.databaseLord = databaseLord;
    } // end of ctor

    public List<Holder> getDuplicateDevices()
    {
        final List<Holder> duplicates = new ArrayList<Holder>();

        DeviceIntegrityCheck dic = new DeviceIntegrityCheck();
        statusBar.setStatusText("Finding device conflicts");

        dic.doCheck(new DeviceIntegrityCheck.DeviceIntegrityCheckReporter()
        {

            public void duplicateInstanceAttachments(CoreNode equipment, CoreNode device1,
                                                     CoreNode device2)
            {
            } // end of duplicateInstanceAttachments()

            public void duplicateDeviceInstanceFound(int instance, CoreNode device1, CoreNode device2)
            {
                // The same device may be reported against several others; duplicates are filtered
                // by device path, not instance number.
                Holder holder1 = new Holder(instance, device1);
                Holder holder2 = new Holder(instance, device2);

                if (!contains(duplicates, holder1))
                    duplicates.add(holder1);
                if (!contains(duplicates, holder2))
                    duplicates.add(holder2);
            } // end of duplicateDeviceInstanceFound()

            public void invalidDeviceReference(CoreNode equipment)
            { // end of invalidDeviceReference()
            }

            public void invalidEquipmentAssignment(CoreNode linkNode)
            { // end of invalidEquipmentAssignment()
            }

            public void unknownError(String errorText)
            { // end of unknownError()
            }
        });

        // A fresh Holder is used only as the comparator; its fields stay null.
        Collections.sort(duplicates, new Holder());
        statusBar.displayIdleStatusText();

        return duplicates;
    } // end of getDuplicateDevices()

    private boolean contains(List holderList, Holder soughtHolder)
    {
        boolean foundIt = false;
        Iterator iterator = holderList.iterator();
        Holder currentHolder;

        while ((!foundIt) && (iterator.hasNext()))
        {
            currentHolder = (Holder) iterator.next();

            if (currentHolder.devicePath.equals(soughtHolder.devicePath))
                foundIt = true;
        } // end while

        return foundIt;
    } // end of contains()

    public void reassignCMnet()
    {
        Iterator iterator = CoreHWDevice.getAllDevices(databaseLord.getSession()).iterator();
        CoreNode device;

        while (iterator.hasNext())
        {
            device = (CoreNode) iterator.next();
            // Only devices of this protocol code are renumbered, and the session is committed once
            // after the whole pass.
            if (NodeType.getProtocol(device.getNodeType()) == 524288)
            {
                setDefaultCMnetDeviceInstance(device);
            } // end if
        } // end while

        databaseLord.getSession().commit();
    }// end of reassignCMnet()

    public static boolean setDefaultCMnetDeviceInstance(CoreNode device)
    {
        CoreCMnetHWDevice coreDevice = (CoreCMnetHWDevice) device;
        CmnetAddressInfo info = new CmnetAddressInfo();

        try
        {
            coreDevice.getSGMP(info);
        } // end try
        catch (CoreNotFoundException e)
        {
            // A device without SGMP address information keeps its current number.
            return false;
        } // end catch

        // The number packs site, gateway and module into decimal fields. For example, site 1,
        // gateway 2 and module 3 give 240203. Overlapping fields occur if gateway reaches 100 or
        // module reaches 100.
        int number = 230000 + info.site * 10000 + info.gateway * 100 + info.module;
        ((CoreHWDevice) device).setDeviceNumber(number);

        return true;
    }// end of setDefaultCMnetDeviceInstance()

}// end of class InstanceNumberAssistant
