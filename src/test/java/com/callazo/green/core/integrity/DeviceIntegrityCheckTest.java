/*
 * Builds one equipment node and three devices in a new system. Each device holds a link child that
 * targets the equipment, while the equipment names only the first device as its own. The device
 * check then runs with a reporter that collects the double attachments and fails the test on every
 * other kind of problem except duplicate device instances, which it ignores. The check must return
 * false and report two attachments, one for each device beyond the first.
 */
package com.callazo.green.core.integrity;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.utility.CloneNodeHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The device check of a system: equipment attached to more than one device is reported for each extra device. */
class DeviceIntegrityCheckTest
{
    @BeforeAll
    static void installation() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("devcheck1");
        CoreDatabaseServer.open("devcheck1", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void equipmentOnThreeDevicesIsReportedTwice() throws Exception
    {
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode floor = CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/geographic"), "/defs/core/new_area", "floor1", true);
            CoreNode ahu = CloneNodeHelper.createChildByClone(floor, "/defs/master/bacnet/new_equipment", "ahu1", true);
            // The equipment takes the path of the test system's ahu control program as its
            // definition.
            ahu.setAttribute(CoreNode.DEFINITION, CoreTestSystems.controlProgram(cs, "ahu").getPath());
            CoreNode site = CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/network"), "/defs/master/generic/new_site", "site1", true);
            CoreNode network = CloneNodeHelper.createChildByClone(site, "/defs/master/bacnet/new_network", "net1", true);
            for (String name : new String[] {"dev1", "dev2", "dev3"})
            {
                CoreNode device = CloneNodeHelper.createChildByClone(network, "/defs/master/bacnet/new_device", name, true);
                // Every device gets a link child whose target is the same equipment, so all three
                // claim it.
                device.createChild((short) 2, "program1_ahu1").setCoreNodeAttribute(CoreNode.TARGET, ahu);
                // Only dev1 is also set on the equipment itself, which leaves dev2 and dev3 as the
                // extra devices.
                if (name.equals("dev1"))
                {
                    // attached to dev1, as CoreEquipmentNode.assignToDeviceHelper leaves it
                    ahu.setCoreNodeAttribute(CoreNode.DEVICE, device);
                    ahu.addToTrees(device.getTreeType());
                }
            }
            cs.commit();
        }
        List<String> attachedTwice = new ArrayList<>();
        // Duplicate device instances are ignored; an invalid device reference, an invalid
        // equipment assignment or an unknown error fails the test.
        boolean sound = new DeviceIntegrityCheck().doCheck(new DeviceIntegrityCheck.DeviceIntegrityCheckReporter()
        {
            public void duplicateDeviceInstanceFound(int instance, CoreNode deviceOne, CoreNode deviceTwo) {}
            public void duplicateInstanceAttachments(CoreNode equipment, CoreNode deviceOne, CoreNode deviceTwo)
            {
                attachedTwice.add(equipment.getReferenceName() + " on " + deviceOne.getReferenceName());
            }
            public void invalidDeviceReference(CoreNode equipment) { fail("device of " + equipment); }
            public void invalidEquipmentAssignment(CoreNode linkNode) { fail("target of " + linkNode); }
            public void unknownError(String errorText) { fail(errorText); }
        });
        assertFalse(sound);
        // Three devices claiming one equipment give 3 - 1 = 2 reports; the collected list is the
        // failure message.
        assertEquals(2, attachedTwice.size(), attachedTwice.toString());
    }
}
