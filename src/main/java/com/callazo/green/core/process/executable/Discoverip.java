/*
 * Developer command that looks for an open router or device at one IP address, or for all of them,
 * and prints each progress message the discovery layer reports. A broadcast through the global
 * Discovery is used for 'all' or when -b follows the address. Otherwise a unicast is sent over the
 * connection returned by DiscoveryUtility.findConnectedConnection. Both paths wait about five
 * seconds, then release what they set up: the global discovery or the Unicaster.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.util.Unicaster;
import com.callazo.green.discovery.bacnet.Discovery;
import com.callazo.green.discovery.bacnet.DiscoveryException;
import com.callazo.green.discovery.bacnet.DiscoveryFactory;
import com.callazo.green.discovery.bacnet.progress.DiscoveryInfo;
import com.callazo.green.discovery.bacnet.progress.DiscoveryProblem;
import com.callazo.green.discovery.bacnet.progress.ProblemReporter;

public class Discoverip  extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Discovers Open IP router or IP device. \n" +
                           "Use this command if you can't find your IP router while discovering in WebCTRL or iVu. \n";
        info.usage =
                "discoverip <address>................. finds open router|device with specified address\r\n"+
                "discoverip all....................... finds all open routers\r\n"+
                "discoverip <address> -b...............finds open router|device with given address using broadcast";
                
    }


    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }


    public int builtinMain()
    {
        String ipAddress = nextStringArg("");
        // Because of trim(), a blank argument counts as missing: the command prints a hint and
        // returns 0 without sending anything.
        if(ipAddress.trim().isEmpty())
        {
            stdout.println("Specify an IP address of a router you want to discover, or 'all' to discover all routers");
            stdout.println("For example: discoverip 1.1.1.1");
            return 0;
        }
        boolean discoverAll = ipAddress.equalsIgnoreCase("all");
        // Only the argument right after the address is checked, ignoring case; with 'all' the flag
        // changes nothing, since 'all' already takes the broadcast path.
        boolean isBroadcast = nextStringArg("").equalsIgnoreCase("-b");
        if(discoverAll || isBroadcast)
            sendAsBroadcast(ipAddress, discoverAll);
        else
            sendAsUnicast(ipAddress);
        return 0;
    }

    private void sendAsBroadcast(String ipAddress, boolean discoverAll)
    {
        try
        {
            Discovery finder = DiscoveryFactory.instance().getGlobalDiscovery();
            finder.setReporter(new Reporter());
            // For 'all' no address is registered and unregisterIPAddress is called instead,
            // because the literal word is not an address.
            if(discoverAll) finder.unregisterIPAddress();
            else finder.registerIPAddress(ipAddress);
            finder.sendBroadcast();
            // Keeps the command alive for about five seconds, so that Reporter can print incoming
            // messages before cleanup runs.
            pause(5000);
        }
        catch (DiscoveryException e)
        {
            stderr.println(e.getMessage());
        } finally
        {
            // This runs after a DiscoveryException too, so the global discovery is removed on
            // every exit from this method.
            DiscoveryFactory.instance().removeGlobalDiscovery();
        }
    }

    private void sendAsUnicast(String ipAddress)
    {
        Unicaster unicaster = null;
        try
        {
            Connection connection = DiscoveryUtility.findConnectedConnection();
            unicaster = new Unicaster(connection, new Reporter());
            unicaster.sendUnicastOverIP(0, ipAddress);
            pause(5000);
        }
        catch (CJException e)
        {
            stderr.println(e.getMessage());
        }
        finally
        {
            // unicaster is still null if finding the connection or building the Unicaster threw,
            // so cleanUp runs only for an instance that was created.
            if(unicaster != null)
                unicaster.cleanUp();
        }
    }

    /**
     * Sleeps in 500 ms steps, e.g. 5000 gives 10 steps. An interrupt ends only the current step.
     * Any remainder below 500 is dropped: 1200 gives two steps, 1000 ms.
     */
    private void pause(int ms)
    {
        if(ms <= 500)
        {
            try {Thread.sleep(ms);} catch (InterruptedException e){}
            return;
        }
        for(int i=0; i<ms/500; i++)
        {
            try {Thread.sleep(500);} catch (InterruptedException e){}
        }
    }

    /**
     * Reported problems are discarded; only info messages reach stdout.
     */
    private class Reporter  implements ProblemReporter
    {
        @Override
        public void report(DiscoveryProblem problem)
        {    }

        @Override
        public void reportInfo(DiscoveryInfo info)
        {
            stdout.println(info.getMsg());
        }

    }
}
