/*
 * Builds and reads the one-line "download by" text for a device. buildDownloadByString joins four
 * space-separated parts, each fitted to its column width by CJIO.formatToLength and then trimmed:
 * the product (24), the current time (16), the operator or host (30), and, after " - ", the local
 * address used to reach the device (25). readDownloadByFromField reads the stored text back from
 * the device over its connection.
 */
package com.callazo.green.core.download;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.cmnet.protocol.CMnetAddress;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.BACnetSCConnection;
import com.callazo.green.core.comm.connection.CMnetIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadInfoHelper
{
    private static final CJTrace trace = new CJTrace(DownloadInfoHelper.class);
    private static final int COLUMN1_SIZE = 24;
    private static final int COLUMN2_SIZE = 16;
    private static final int COLUMN3_SIZE = 30;
    private static final int COLUMN4_SIZE = 25;


    private static String getProduct(int max_len)
    {
        String distName = CJProduct.getDistName();
        String productName = CJProduct.getName();
        // When the product name is the placeholder "???", only the distribution name is shown;
        // otherwise the two are joined with a space.
        String distProductName = productName.equals("???") ? distName : distName + " " + productName;
        return CJIO.formatToLength(distProductName, max_len, false).trim();
    }

    private static String getProductKey()
    {
        return CJIO.formatToLength(CJProduct.getProduct().getName(), COLUMN1_SIZE, false).trim();
    }

    private final static DateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm");

    private static String getDate(int max_len)
    {
        Date now = new Date();
        return CJIO.formatToLength(String.format(df.format(now)), max_len, false).trim();
    }

    private static String whoDownloaded(CoreNode device, int max_len)
    {
        String whodidit = getComputerName();

        // The host name is the default; only the web server product with a known device reports
        // the operator of the device's user session instead.
        if (device != null && CJProduct.getProduct() == CJProduct.Product.WEBSERVER)
            whodidit = device.getSession().getUserSession().getOperator().getDisplayName();

        return CJIO.formatToLength(whodidit, max_len, false).trim();
    }

    private static String getComputerName()
    {

        String z = CJProduct.getHostName();
        return z;
    }

    private static String getMyAddress(CoreHWDevice device, int max_len)
    {
        String dlAddress = "";

        // With no device there is no connection to ask, so the local host address is used, or
        // "None" if it cannot be resolved.
        if (device == null)
        {
            try
            {
                dlAddress = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException ex)
            {
                dlAddress = "None";
            }
        } else
        {
            try
            {
                Connection conn = ConnectionManager.connectTo(device).getConnection();
                ConnectionType type = conn.getType();
                if (type == ConnectionType.BACNET_IP || type == ConnectionType.BACNET_IP_SERVICE_PORT)
                {
                    BACnetIPConnection myconn = (BACnetIPConnection) conn;
                    BACnetAddress myaddr = myconn.getMyAddress();
                    dlAddress = myaddr.toString(MediaType.BACNET_IP);
                    // Drops the first six characters, the "local" prefix and the character after
                    // it, so only the address itself is kept.
                    if (dlAddress.startsWith("local"))
                        dlAddress = dlAddress.substring(6);
                } else if (type == ConnectionType.BACNET_SC)
                {
                    BACnetSCConnection myconn = (BACnetSCConnection) conn;
                    MACAddress myaddr = myconn.getMacAddress();
                    // A BACnet/SC connection has no IP-style address here, so its MAC address is
                    // shown, or just "B/SC " when it has none.
                    dlAddress = "B/SC " + (myaddr == null ? "" : myaddr.asString());
                } else if (type == ConnectionType.CMNET_IP)
                {
                    CMnetIPConnection myconn = (CMnetIPConnection) conn;
                    CMnetAddress myaddr = myconn.getMyAddress();
                    dlAddress = myaddr.toString(MediaType.CMNET);
                } else
                {
                    // Any other connection type shows only its type name rather than an address.
                    dlAddress = type.toString();
                }
            } catch (ConnectionException ex)
            {
                // A failed connection still yields a non-empty value, so the " - " suffix is still
                // written.
                dlAddress = "unknown";
            }
        }

        return CJIO.formatToLength(dlAddress, max_len, false).trim();
    }

    public static String buildDownloadByString(CoreHWDevice device)
    {
        return buildDownloadByString(device, "");
    }

    public static String buildDownloadByString(CoreHWDevice device, String OperatorName)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(getProduct(COLUMN1_SIZE));
        buf.append(" ");
        buf.append(getDate(COLUMN2_SIZE));
        buf.append(" ");

        // A supplied operator name wins unless it is empty or "System", in which case
        // whoDownloaded picks the host name or the web server operator. The name must not be null;
        // the one-argument overload passes "".
        if (OperatorName.length() > 0 && !OperatorName.equals("System"))
            buf.append(CJIO.formatToLength(OperatorName, COLUMN3_SIZE, false).trim());
        else
            buf.append(whoDownloaded(device, COLUMN3_SIZE));

        String tmp = getMyAddress(device, COLUMN4_SIZE);
        // The address part and its " - " separator are left out only when the formatted address
        // trims to empty.
        if (tmp.length() > 0)
        {
            buf.append(" - ");
            buf.append(tmp);
        }

        return buf.toString();
    }

    public static String readDownloadByFromField(CoreHWDevice device)
    {
        // Every failure below is logged and leaves this empty string as the result, so callers
        // never see an exception.
        String answer = "";
        String devid = "";
        short propid = 4166;
        try
        {
            Connection conn = ConnectionManager.connectTo(device).getConnection();
            devid = device.getDeviceId();
            // The device id is passed both as the device and as the object to read.
            answer = RPUtility.readPropertyAsString(conn, devid, devid, propid, -1);
        } catch (ConnectionException ce)
        {
            if (trace.on) trace.error("Connection is not available.  Cannot read download by information from field.");
        } catch (BACnetException e)
        {
            // A device that does not define the property gets its own message, kept apart from
            // other read errors.
            if (e.getReason() == BACnetErrorException.buildReason(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY))
            {
                if (trace.on)
                    trace.error("Download By Property (" + propid + ") is not defined in this device (" + devid + ").  Probably an older version of firmware.  Download By information will be empty.");
            }
            else if (trace.on)
                trace.error("Could not read the Download By Property (" + propid + ") in this device (" + devid + ").  Download By information will be empty.", e);
        } catch (CJException e)
        {
            if (trace.on) trace.error("Cannot read download by information from field.", e);
        }
        return answer;
    }

    public static void main(String[] args)
    {
        // Prints three sample lines with no device: two that fall back to the host name and one
        // that uses a given operator name.
        System.out.println(buildDownloadByString(null));
        System.out.println(buildDownloadByString(null, "System"));
        System.out.println(buildDownloadByString(null, "Jane Sample"));

    }
}
