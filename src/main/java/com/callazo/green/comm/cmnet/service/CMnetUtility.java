/*
 * Static helpers shared by CMnet services: a clamped logic page timeout, a date built from a
 * Julian date and time plus seconds, a cached computer name, and the text of a module status
 * command. The computer name comes from the 'computername' product property or, when that is
 * empty, from the local host name. It is then lowercased, shortened when too long and has its
 * hyphens replaced. The result is stored in a static field shared by all callers.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.protocol.CMnetPacket;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class CMnetUtility
{
    private static final CJTrace trace = new CJTrace(CMnetUtility.class);

    private static TuningProperty cmnetLogicTimeout = TuningProperty.createTimeout("cmnet.logicpage.timeout", 20);

    /**
     * Null until the first successful getComputerName call, after which that call returns it
     * without rereading the property or the host name.
     */
    private static String savedComputerName = null;

    public static int getLogicPageTimeout()
    {
        // The value is forced into 1..255 so it fits one unsigned byte; for example a configured 0
        // becomes 1 and 300 becomes 255.
        int logicTimeout = cmnetLogicTimeout.getValue();

        // clamp to 1..255
        if (logicTimeout < 1)
            logicTimeout = 1;
        else if (logicTimeout > 255)
            logicTimeout = 255;

        return logicTimeout;
    }

    public static Date createDate(int date, int time, int seconds)
    {
        CJTimeStamp ts = new CJTimeStamp();
        ts.fromJulian(date, time);
        // fromJulian sets the date and time, and the extra seconds are then added straight to the
        // second field before getDate converts the timestamp.
        ts.getTimeContent().second += seconds;
        return ts.getDate();
    }

    public static String getComputerName() throws CMnetException
    {
        if (savedComputerName != null) return savedComputerName;

        String computerName;

        computerName = CJProduct.getProperty("computername", "");
        // A non-empty property takes priority over the host name, but it still goes through the
        // lowercasing, length and hyphen rules below.
        if (computerName.length() != 0)
        {
            if (trace.on)
                trace.info("Note: Computer name was set using the 'computername' property field and is currently " + computerName);
        }
        else
        {
            try
            {
                computerName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e)
            {
                String msg = "Computer name could not be determined from current network settings.  Edit property to contain 'computername=xxx', where xxx is a unique name that does not contain a '-' and is less than 14 characters.";
                if (trace.on) trace.error(msg, e);
                CJProduct.logFault(msg, e);
                // A host name that cannot be resolved is logged as a fault and thrown with code
                // 28176; nothing is cached, so a later call tries again.
                throw new CMnetException(msg + e.getMessage(), (short) 28176);
            }
        }

        //Fix up the computername if it has a '-' or is longer than 14 characters.
        computerName = computerName.toLowerCase();
        // A name longer than 14 characters keeps only its first 13; for example a 20-character
        // name keeps characters 0 through 12.
        if (computerName.length() > 14)
        {
            String msg = "Computer name <" + computerName + "> is longer than 14 characters.  Please change the computer name to a valid name or add the property 'computername=xxx' to the system.properties file, where xxx is a valid CMnet source name.  A valid CMnet source name must be unique, be less than 14 characters and does not contain a '-'.";
            if (trace.on) trace.error(msg);
            computerName = computerName.substring(0, 13);
        }

        // Every '-' becomes '_', so 'lab-pc-01' turns into 'lab_pc_01'; this runs after truncation
        // and lowercasing.
        if (computerName.indexOf("-") != -1)
        {
            String msg = "Computer name <" + computerName + "> contains a '-'.  Change the computer name of this computer to a valid name  or add the property 'computername=xxx' to the system.properties file, where xxx is a valid CMnet source name.  A valid CMnet source name must be unique, be less than 14 characters and does not contain a '-'.";
            if (trace.on) trace.error(msg);
            computerName = computerName.replaceAll("-", "_");
        }

        savedComputerName = computerName;

        if (trace.on) trace.info("Computer Name found is " + computerName);

        return computerName;
    }

    public static String getModstatCommandMessage(int module) throws CommException
    {
        CMnetPacket packet = new CMnetPacket();
        packet.setModuleCommand(true);
        packet.encodeOpenCommand();
        packet.encodeHexDigits(module, 2);
        packet.encodeASCII("0HD");
        packet.encodeCloseCommand();

        // The encoded packet bytes are turned into a String with the platform default charset.
        String msg = new String(packet.getData());
        return msg;
    }
}
