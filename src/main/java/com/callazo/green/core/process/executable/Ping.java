/*
 * First checks the address by resolving it, then starts the platform's ping command as a child
 * process. Its standard output is copied to the command's stdout, trimmed and without blank lines.
 * The exit code is 1 when no address is given, 2 when the name does not resolve or the process
 * can't be run or read, and 0 otherwise.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Attempts to ping a specified address.  This command runs the OS ping utility.
 */
public class Ping extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType    = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType    = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv    = 251;
        info.description = "NEW PING an IP device or computer.";
        info.usage       =
            "newping <address>\r\n" +
            "  <address> = the host name or IP address to ping.";
    }

    public static final CoreProcInfo getProcInfo() { return info; }

    public int builtinMain()
    {
        String address = nextStringArg(null);
        if(address == null)
        {
            stdout.println("Address no specified.");
            return 1;
        }

        try
        {
            // Resolving first rejects unknown names with exit code 2 before any process is
            // started.
            InetAddress.getByName(address);   // make sure address is formatted correctly (is known)
        }
        catch(UnknownHostException e)
        {
            stdout.println("Unknown address \"" + address + "\".");
            return 2;
        }

        String args[];
        // On Windows ping.exe runs with no count option. Elsewhere, -c 3 limits the run to three
        // echo requests.
        if(CJProduct.isOsWindows())
            args = new String[]{"ping.exe", address};         // windows version
        else
            args = new String[]{"ping" ,"-c", "3", address};  // linux version

        try
        {
            Process proc = Runtime.getRuntime().exec(args);

            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            // Lines are read until readLine returns null, which drains the child's output before
            // waitFor is called. The exit status of ping itself is not examined.
            while(true) {
                String line = reader.readLine();
                if (line == null)
                    break;
                line = line.trim();
                if(line.length() > 0)
                    stdout.println(line);
            }

            proc.waitFor();
        }
        catch(Exception e)
        {
            stderr.println("Cannot execute ping: " + e.getMessage());
            return 2;
        }

        return 0;
    }
}
