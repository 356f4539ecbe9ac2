/*
 * Implements the findcachedevices command, which looks up the site containing the current node. It
 * prints each device the site reports as able to serve as group cache, with its RAM text, and then
 * reports which device, if any, is set as the site's group cache. A CoreNotFoundException from any
 * lookup is printed, and the command still returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Iterator;
import java.util.Map;

/**
 * Command processor to find if a site supports cache.
 */
public class Findcachedevices extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Finds all devices that can serve as group cache for this site.";
        info.usage = "findcachedevices          :Prints list of found cache devices in this site.\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        try
        {
            CoreSiteNode site = (CoreSiteNode)getCurrentNode().findMySite();
            // The raw cast treats the result as a map from device node to RAM text. Each entry
            // produces one output line, in the map's iteration order.
            Map<CoreNode, String> devices = (Map) site.getMyCacheDevices();
            if(!devices.isEmpty()) {
                java.util.Set set = devices.entrySet();
                Iterator i = set.iterator();
                while(i.hasNext()){
                    Map.Entry me = (Map.Entry)i.next();
                    CoreNode niagara = (CoreNode)me.getKey();
                    String ram = (String)me.getValue();
                    stdout.println("Supports cache: " + niagara.toString() + " RAM: " + ram);
                }
            }
            else {
                // When no cache device is found, the site number names which site was searched.
                stdout.println("Didn't find cache devices for site "+site.getAttribute(CoreNodeConstants.SITE_NUMBER));
            }
            CoreNode assoc = site.getGroupCacheAssocNode();
            // An empty value string on the association node is reported as no group cache device.
            // Otherwise the value string itself is printed as the device.
            if(assoc.getValueString().equals(""))
            {
                stdout.println("No group cache device is specified for this site.");
            }
            else
            {
                stdout.println(assoc.getValueString() + " is group cache device for this site.");
            }
        }
        catch(CoreNotFoundException failed)
        {
            stdout.println("Failed to find cache devices: " + failed);
        }
        return 0;
    }
}
