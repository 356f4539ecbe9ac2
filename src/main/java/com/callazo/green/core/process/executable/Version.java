/*
 * Handles the "version" command with four subcommands. Firmware and application query the BACnet
 * device at the current node over its connection, binding the device before the query and removing
 * the binding afterwards. Server and database delegate to SystemInformationWriter. Only the
 * precondition failures of the device path return 2; every other path, including caught
 * exceptions, ends with a blank line and 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.BACnetDeviceUtilities;
import com.callazo.green.core.main.diagnostics.SystemInformationWriter;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Version extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "Version information.";
        info.usage = "version [server] . ..................... gets the version of this server\r\n" +
        			 "version firmware ................. get firmware version from this device\r\n" +
        			 "version application ........... get application version from this device\r\n" +
        			 "version database ........ gets version and vendor of database and driver\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int commandMain()
    {
    	// Lowercased once here, so every comparison below ignores case; no argument means
    	// "server".
    	String subcommand = nextStringArg("server").toLowerCase();

        try
        {
            if (subcommand.equals("firmware") || subcommand.equals("application"))
            {
				// Claimed before the current node is read for the device subcommands.
				claimBuiltinMode();
            	CoreNode currentNode = getCurrentNode();
        		if (currentNode == null)
        		{
        			stderr.println("Current node must be valid in order to establish a connection.");
        			return 2;
        		}
        		// category of BACnet device nodes
        		if (!(currentNode.isInCategory(4352)))
        		{
        			stderr.println("Sorry, you must be on a BACnet device node to execute this command.");
        			return 2;
        		}

        		Connection conn = ConnectionManager.connectTo(currentNode).getConnection();
    			// A stopped connection is reported on stdout, unlike the other precondition
    			// failures, and still returns 2.
    			if (conn.getState() == Connection.STOPPED)
    			{
    				stdout.println("The connection (" + conn.getName() + ")" + " is stopped.  Restart the connection.");
        			return 2;
    			}

    			CoreHWDevice device = (CoreHWDevice) currentNode.findMyDevice();

    			// The utility is built from both the live connection and the device; the firmware
    			// path identifies the device by ID string, while the application path passes the
    			// device node itself.
    			BACnetDeviceUtilities util = BACnetDeviceUtilities.createUtility(conn, device);

    			// The binding is set up just before the query and removed right after the result
    			// is printed.
    			StaticBindingUtility.bindDevice(device);

        		String devId = device.getDeviceId(false);
        		String version = "";
        		if (subcommand.equals("firmware"))
            	{
        			version = util.getBACnetFirmwareRevision(devId);
        			stdout.println("Firmware version: " + version);
            	} else
            	{
        			version = util.getBACnetApplicationVersion(device);
        			stdout.println("Application version: " + version);
            	}

    			StaticBindingUtility.removeBindingIfNecessary(device);
            }
            else if (subcommand.equals("server"))
            {
                SystemInformationWriter eval = new SystemInformationWriter(stdout);
                eval.appendServerInfoAndVersion();
            }
            else if (subcommand.equals("database"))
            {
            	// The check runs first so that the writer is used only when a database is open.
            	if(!CoreDatabaseServer.isDatabaseAvailable()){
            		stdout.println("No database open");
            	}else{
                    SystemInformationWriter eval = new SystemInformationWriter(stdout);
                    eval.appendDatabaseInfoAndVersion();
            	}
            }
            else
                stderr.println("Unknown argument: " + subcommand);

        }
        catch (Exception e)
        {
            // Any exception from any subcommand ends up here, then falls through to the blank line
            // and return 0.
            stderr.println("get version failed: " + e);
        }

        stdout.println();
        return 0;

    }
}
