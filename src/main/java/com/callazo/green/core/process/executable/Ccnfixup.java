/*
 * Implements the hidden ccnfixup command, which repairs CCN hidden nodes in one of two ways. With
 * an argument containing "u", it reruns the UpdateCcnNetStructure upgrade step on the current
 * node. Otherwise, for a BACnet device with CCN support, it makes sure the site's CCN network
 * exists and runs the standard CCN device cleanup on the device. In that second mode it commits
 * only if the session has modified nodes.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetworkCreator;
import com.callazo.green.ccn.init.StandardCcnDeviceCleanup;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.upgrade.sr17.processor.UpdateCcnNetStructure;

public class Ccnfixup extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.userPriv = 211;
        info.description = "ccnfixup - repairs ccn hidden nodes.";
        info.usage =
                "ccnfixup........................................... repairs ccn hidden nodes\r\n";
        info.usage +=
                "ccnfixup -u................................. repair by rerunning the upgrade\r\n";
    }
    public static final CoreProcInfo getProcInfo() {return info;}

    public int builtinMain()
    {
        String attr = nextStringArg("");  // get attribute from command line
        // Any argument containing the letter u selects the upgrade path, so both "-u" and a word
        // such as "run" do.
        if (attr.contains("u"))
        {
            stdout.println("Attempting a CCN Group fixup by running the upgrade again.");
            UpdateCcnNetStructure upgradeMethod = new UpdateCcnNetStructure();
            upgradeMethod.execute(currentNode);
        }
        else
        {
            stdout.println("Manually fixup the CCN Group for the selected device.");
            // 4352: BACnet devices with CCN support
            if (currentNode.isInCategory(4352))
            {
                try
                {
                    CcnFactory ccnFactory = CcnFactory.instance();

                    // If no site is found, CoreNotFoundException is thrown and the catch below
                    // reports it.
                    CcnNetworkCreator ccnNetworkCreator = ccnFactory.createCcnNetworkCreator((CoreSiteNode) currentNode.findMySite());
                    ccnNetworkCreator.ensureCcnNetwork();

                    StandardCcnDeviceCleanup scdc = new StandardCcnDeviceCleanup();
                    // The cast relies on the category check above.
                    scdc.cleanupAfterCopy((CoreBACnetHWDevice) currentNode);

                    // Commits only when the network creation or the cleanup changed something, so
                    // a node that needs no repair prints no save message.
                    if (currentNode.getSession().hasModifiedNode())
                    {
                        stdout.println("Changes made to the system.  Saving the changes. ");
                        currentNode.getSession().commit();
                        stdout.println("Done. ");
                    }
                }
                catch (CoreNotFoundException e)
                {
                    stdout.println ("Site could not be found from Location node");
                }
            }
            else
            {
                stdout.println ("Location node has to be BACnet Device that supports CCN");
            }
        }

        return 0;
    }
}
