package com.callazo.green.core.main;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.alarmmanager.Alarm;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilterFactory;
import com.callazo.green.addonsupport.alarmmanager.AlarmManager;
import com.callazo.green.commissioningtree.nodes.Site;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The device caches of a new system in the server mode hold the devices of the network tree, not
 * the device definitions and templates of the definition library: only two devices of the network
 * tree with the same device instance raise fault 1002.
 */
class DefinitionDevicesTest
{
    /** Runs in the child JVM, whose working directory is the installation. */
    public static class Run
    {
        /**
         * Prints FOUND and FAULT lines on standard output, which the test parses after the child
         * JVM ends.
         */
        public static void main(String[] args) throws Exception
        {
            ServerAppMode mode = ServerStartTest.ServerRun.start(session -> {
                CoreNode network = session.getExpectedNode("/defs/master/bacnet/new_network")
                    .clone(Site.createSite(session.getExpectedNode("/trees/network")).getNode(), "ipnet");
                for (String name : new String[] {"dev1", "dev2"})
                {
                    CoreNode device = session.getExpectedNode("/defs/master/bacnet/new_device").clone(network, name);
                    // Both devices use a definition from the definition library, which must not
                    // count as a third device with this instance.
                    device.setAttribute(CoreNode.DEFINITION, "/defs/bacnet/generic/devicetypes/device-module/generic_device");
                    // The same instance on both devices, so they share one ID and raise the fault.
                    device.setAttribute(CoreNode.INSTANCE_NUMBER, "202");
                }
            });
            try (CoreDataSession session = CoreDataSession.open())
            {
                // a device is looked up by its ID as the field communication does
                System.out.println("FOUND " + DeviceAndObjectCache.findDeviceNode(session, "8:202").getPath());
            }
            AlarmManager alarms = AlarmManager.getAlarmManager(DirectAccess.getDirectAccess().getRootSystemConnection());
            List<String> faults = new ArrayList<String>();
            // the alarms of the faults arrive through the event services: 2 s at least, 5 s at most
            for (int i = 0; i < 50 && (faults.isEmpty() || i < 20); i++)
            {
                Thread.sleep(100);
                // Each round rebuilds the list from the current alarms, so an alarm seen in
                // several rounds is counted once.
                faults.clear();
                for (Iterator<Alarm> it = alarms.getAlarms(AlarmFilterFactory.newInstance().create()); it.hasNext(); )
                {
                    String text = it.next().getLongText();
                    if (text.contains("with the same ID"))
                        faults.add(text);
                }
            }
            for (String fault : faults)
                System.out.println("FAULT " + fault);
            // Stopped before main returns, so the child ends without the server still running.
            ServerStartTest.ServerRun.stop(mode);
        }
    }

    @Test
    void onlyDevicesOfTheNetworkTreeWithTheSameIdRaiseFault1002(@TempDir File install) throws Exception
    {
        String out = ServerStartTest.run(install, Run.class);
        assertTrue(out.contains("FOUND /trees/network/"), out);
        List<String> faults = new ArrayList<String>();
        // \R splits on any line break, whatever the child's platform wrote.
        for (String line : out.split("\\R"))
            if (line.startsWith("FAULT "))
                faults.add(line);
        // the two devices of the network tree, and nothing of the definition library
        assertEquals(1, faults.size(), out);
        // The fault may name the two devices in either order, so each is matched as dev1 or dev2.
        assertTrue(faults.get(0).matches("FAULT .* ID 8:202, devices /trees/network/\\S*/ipnet/dev[12] and /trees/network/\\S*/ipnet/dev[12]"), out);
    }
}
