/*
 * Implements the btltester command, a set of BACnet test actions. These are a ReadRange by time on
 * the log buffer of the current BACnet object, a ReadRange by position on any named or numbered
 * property, and establish- or disconnect-connection-to-network messages sent to a half-router
 * found in the address binding table. builtinMain loads the shared BACnet variables into vars
 * first, because every action reads the target device, object, wait time or client processor from
 * it. Both ReadRange paths build a container, send it synchronously in requestReadRange, then
 * decode the reply in processReadRangeResponse.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.PropertyIdentifier;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.trend.BACnetDecodeEventLogRecord;
import com.callazo.green.core.trend.BACnetDecodeLogMultipleRecord;
import com.callazo.green.core.trend.BACnetDecodeLogRecord;
import com.callazo.green.core.trend.CoreTrendRecord;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import org.jetbrains.annotations.Nullable;

public class Btltester extends CoreBuiltinBase
{
    private static final CJTrace trace = new CJTrace(Btltester.class);
    /**
     * Static command description read by the builtin framework through getProcInfo.
     */
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "BTL Tester Utilities";
        info.usage =
            "btltester trends bytime <count> [<MM/dd/yyyy/hh:mm:ss>] ... initiates readrange bytimenew positive count\r\n" +
            "btltester establish <device instance> <to network> ...... initiate establish connection\r\n" +
            "btltester disconnect <device instance> <to network> ....... initiate disconnect connection\r\n" +
            "btltester readrange <property> [<position>] ....... initiate readrange for given property and position\r\n";
    }
    public static final CoreProcInfo getProcInfo() {return info;}

    @Override
    public int builtinMain()
    {
        // Must run before any action helper, because each of them dereferences vars.
        vars = Bacnet.getBACnetVars();

        try
        {
            // An unknown or missing subcommand matches no case, so nothing is done and 0 is
            // returned.
            String runclass = nextStringArg("").toLowerCase();
            switch (runclass)
            {
                case "trends" -> doTrends();
                // Helpers return null on success and an exit code on failure; only a non-null code
                // ends the command early with that value.
                case "establish" -> { final Integer execError = doEstablish(); if (execError != null) return execError; }
                case "disconnect" -> { final Integer execError = doDisconnect(); if (execError != null) return execError; }
                case "readrange" -> { final Integer execError = doReadrange(); if (execError != null) return execError; }
            }

        } catch(Exception ex)
        {
            // Any exception from argument parsing or sending, such as a malformed timestamp, is
            // reported here, and the command still returns 0.
            stderr.println("Failure running command: " + args + " Error: " + ex.getMessage());
        }
        return 0;
    }

    private void doTrends()
    {
        // 131 is the log-buffer property
        BACnetReadRangeContainer container = new BACnetReadRangeContainer(vars.bacnetDevice, vars.bacnetObject,
                                                                          BACnet.PROPID_LOG_BUFFER);

        // Only "bytime" is handled; any other type reads no further arguments and sends nothing.
        String type = nextStringArg("bytime");
        if (type.equals("bytime"))
        {
            // With no count given, -10 is used. In a BACnet ReadRange by time, a negative count
            // asks for records before the reference time.
            int count = nextIntArg(-10);
            // The reference time defaults to now when no timestamp argument follows.
            CJTimeStamp ts = nextTimeStampArg(new CJTimeStamp(new Date()));
            container.setByTimeNew(ts, count);
            processReadRange(container);
        }
    }

 //== This function handles the establish connection to network stuff
    @Nullable
    private Integer doEstablish()
    {
        // The device instance and the network both fall back to fixed defaults when missing, so a
        // call with no arguments still tries to send a message.
        int deviceinstance = nextIntArg(1234); //These are just sample numbers
        int deviceid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, deviceinstance);

        // The device instance is packed into a device object identifier to look up its binding.
        // With no binding there is no address to send to, so exit code 2 is returned.
        BACnetAddressBinding binding = vars.getClientProcessor().getAddressBindingTable().getAddressBinding(deviceid, 0);

        if (binding == null)
        {
            stderr.println("Could not locate the half-router you specified: " + deviceinstance + ". ");
            return 2; // Couldn't find half router option
        }

        BACnetAddress addr = binding.getAddress(); //Get address of half router and send the request to it
        int network = nextIntArg(50); // Specified network number here is just sample test
        vars.getClientProcessor().getProtocol().getNetLayer().sendEstablishConnectionToNetwork(addr, network);//Send packet to notify establish
        return null;
    }

 //== This function handles the disconnect connection to network stuff
    @Nullable
    private Integer doDisconnect()
    {
        int deviceinstance = nextIntArg(1234); //These are just sample numbers
        int deviceid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, deviceinstance);

        BACnetAddressBinding binding = vars.getClientProcessor().getAddressBindingTable().getAddressBinding(deviceid, 2);

        if (binding == null)
        {
            stderr.println("Could not locate the half-router you specified: " + deviceinstance + ". ");
            return 2; // Couldn't find half router option
        }

        BACnetAddress addr = binding.getAddress(); //Get address of half router and send the request to it
        int network = nextIntArg(50); // Specified network number here is just sample test
        vars.getClientProcessor().getProtocol().getNetLayer().sendDisconnectConnectionToNetwork(addr, network);//Send packet to notify disconnection
        return null;
    }

    //== This function is explicitly to process readrange
    private Integer doReadrange()
    {
        // A null default lets a missing argument be told apart from any text given. The
        // missing-property and unknown-property cases both end with exit code 2.
        String propertyString = nextStringArg(null);
        if (propertyString == null)
        {
            stderr.println("Requires BACnet property identifier.");
            return 2; //exit with error, missing property
        }

        PropertyIdentifier propertyIdentifier = getPropertyIdentifier(propertyString);
        if (propertyIdentifier == null)
        {
            stderr.println(propertyString + " is not a BACnet property identifier.");
            return 2; //exit with error, unknown property
        }

        int position = nextIntArg(1); //Position defaults to 1 when not given
        BACnetReadRangeContainer container = new BACnetReadRangeContainer(vars.bacnetDevice, vars.bacnetObject, propertyIdentifier.getId());

        // Requests 10 items starting at the given position; with no position argument the read
        // starts at item 1.
        container.setByPosition(position, 10);
        processReadRange(container);
        return null;
    }

    /**
     * Numeric text is looked up by number only. Other text is tried as given and then with
     * underscores turned into hyphens, so "log_buffer" finds an identifier named "log-buffer". A
     * number that matches nothing returns null without trying the name forms.
     */
    @Nullable
    private PropertyIdentifier getPropertyIdentifier(String propertyString)
    {
        PropertyIdentifier propertyIdentifier = null;
        try
        {
            int propertyValue = Integer.parseInt(propertyString);
            propertyIdentifier = BACnetPropertyIdentifiers.lookup(propertyValue);
        }
        catch (NumberFormatException e)
        {
            propertyIdentifier = BACnetPropertyIdentifiers.lookup(propertyString);
            if (propertyIdentifier == null)
            {
                String modifiedIdentifier = propertyString.replace('_', '-');
                propertyIdentifier = BACnetPropertyIdentifiers.lookup(modifiedIdentifier);
            }
        }
        return propertyIdentifier;
    }

    /**
     * If the request throws, its error is printed and no decoding is attempted, since
     * processReadRangeResponse runs only after requestReadRange returns.
     */
    private void processReadRange(BACnetReadRangeContainer container)
    {
        try
        {
            requestReadRange(container);
            processReadRangeResponse(container);
        }
        catch(CJException e)
        {
            stderr.println("Error trends " + e.getMessage());
        }
    }

    /**
     * Parses a "month/day/year/hour:minute:second" argument by splitting on '/' and ':' into six
     * fields. With no argument the given default is kept, or an empty timestamp is made when that
     * default is null. Fewer than six fields or a non-number throws, and builtinMain reports it.
     */
    private CJTimeStamp nextTimeStampArg(CJTimeStamp ts)
    {
        String time = nextStringArg("");
        if (time.length() > 0)
        {
            StringTokenizer tok = new StringTokenizer(time, "/:");
            int month = Integer.parseInt(tok.nextToken());
            int day = Integer.parseInt(tok.nextToken());
            int year = Integer.parseInt(tok.nextToken());
            int hour = Integer.parseInt(tok.nextToken());
            int min = Integer.parseInt(tok.nextToken());
            int sec = Integer.parseInt(tok.nextToken());
            // Calendar months count from 0, so month - 1 is used only to compute the weekday;
            // CJDateContent takes the month as typed.
            Calendar c = new GregorianCalendar(year, month - 1, day);
            CJDateContent dc = new CJDateContent(year, month, day, CJDateContent.getCompatibleDayOfWeek(c));
            CJTimeContent tc = new CJTimeContent(hour, min, sec, 0);
            ts = new CJTimeStamp(dc, tc);
        }
        else
        if (ts == null)
        {
            ts = new CJTimeStamp();
        }

        return ts;
    }

    private void requestReadRange(BACnetReadRangeContainer container)
          throws CJException
    {
        // Sends the request synchronously, passing vars.waitTime as its wait time; the reply is
        // then read from the container's buffer.
        CJServiceRequest serviceReq = new BACnetServiceRequest(BACnetServiceRequest.TYPE_READ_RANGE,
                                                               20, container, null);
        vars.getClientService().doSyncRequest(serviceReq, vars.waitTime);
    }

    private void processReadRangeResponse(BACnetReadRangeContainer container)
    {
        try
        {
            // The object type in the container's object identifier decides the decoding. Trend
            // log, event log and trend log multiple records are decoded and printed; any other
            // object's reply is dumped as raw bytes.
            int obj_type = BACnet.getObjidType(container.getObjid());
            switch(obj_type)
            {
                case BACnet.OBJTYPE_TRENDLOG: // trend log
                case BACnet.OBJTYPE_EVENT_LOG: // event log
                case BACnet.OBJTYPE_TREND_LOG_MULTIPLE: // trend log multiple
                    processTrendReadRangeResponse(container);
                    break;
                default:
                    processOtherReadRangeResponse(container);
                    break;
            }
        }
        catch (CommException e)
        {
            // Decoding errors are reported here, so a bad reply does not reach builtinMain's
            // handler.
            showException(e);
        }
    }

    /**
     * Decodes a ReadRange acknowledgement from context tag 3 onward: result flags (3), item count
     * (4), item data enclosed by tag 5, and the optional first sequence number (6).
     */
    private void processTrendReadRangeResponse(BACnetReadRangeContainer container)
          throws CommException
    {
        final int obj_type = BACnet.getObjidType(container.getObjid());
        ASNBuffer buffer = (ASNBuffer)container.getBuffer();
        container.setResultFlags((int)buffer.decodeBitStringAsLong(3));
        int itemCount = buffer.decodeUnsigned(4);
        stdout.println("Item Count: " + itemCount);
        container.setItemCount(itemCount);
        if (buffer.isContext(5))
        {
            buffer.decodeOpen(5);
            for (int i=0;i<itemCount ; i++)
            {
                // record stays null for an object type with no decoder, and such items are not
                // printed.
                CoreTrendRecord record = null;
                switch (obj_type)
                {
                    case BACnet.OBJTYPE_TRENDLOG: {
                        record = BACnetDecodeLogRecord.decode(buffer);
                        break;
                    }
                    case BACnet.OBJTYPE_EVENT_LOG: {
                        record = BACnetDecodeEventLogRecord.decode(buffer);
                        break;
                    }
                    case BACnet.OBJTYPE_TREND_LOG_MULTIPLE: {
                        record = BACnetDecodeLogMultipleRecord.decode(buffer);
                        break;
                    }
                }

                if (record != null)
                {
                    stdout.println(record.fullToString());
                    // The first decoded record sets the beginning date, and each record overwrites
                    // the ending date, so the container spans the first to the last record. If the
                    // first record is null, no beginning date is set.
                    if (i==0)
                        container.setBeginningDate(new CJTimeStamp(record.getTimestamp()));
                    container.setEndingDate(new CJTimeStamp(record.getTimestamp()));
                }
            }
        }
        buffer.decodeClose(5);
        if (buffer.isContext(6))
        {
            int firstSequenceNumber = buffer.decodeUnsigned(6);
            stdout.println("firstSequenceNumber=" + firstSequenceNumber);
        }
    }

    /**
     * Decodes only the result flags and item count, then prints the buffer's whole data as bytes
     * without decoding the items.
     */
    private void processOtherReadRangeResponse(BACnetReadRangeContainer container)
          throws CommException
    {
        ASNBuffer buffer = (ASNBuffer)container.getBuffer();
        container.setResultFlags((int)buffer.decodeBitStringAsLong(3));
        int itemCount = buffer.decodeUnsigned(4);
        stdout.println("Item Count: " + itemCount);
        container.setItemCount(itemCount);
        stdout.println(CJIO.byteArrayToString(buffer.getData()));
    }

    /**
     * Shared BACnet variables, set at the start of builtinMain and used by every action helper.
     */
    private Bacnet.BACnetVars vars;

}
