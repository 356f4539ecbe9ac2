package com.callazo.green.core.process.executable;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.trend.BACnetDecodeEventLogRecord;
import com.callazo.green.core.trend.BACnetDecodeLogMultipleRecord;
import com.callazo.green.core.trend.BACnetDecodeLogRecord;
import com.callazo.green.core.trend.BACnetTrend;
import com.callazo.green.core.trend.CoreTrendRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

public class Bacnet extends CoreBuiltinBase {

    private BACnetVars vars;

    /**
     * Print the decoded event information and return the last object id
     * if the module reports more events, otherwise -1.
     */
    private int parseEventInformation(Buffer buf) {
        int lastOid = -1;
        boolean moreEvents = false;
        StringBuffer str = new StringBuffer(30);
        try {
            ASNBuffer abuf = (ASNBuffer) buf;
            abuf.decodeOpen(0);
            while (!abuf.isClose(0)) {
                int id = abuf.decodeObjectId(0);
                // Tracked on every entry so that it holds the final object id once the list
                // closes.
                lastOid = id;
                str.append("objectIdentifier=" + BACnet.intToDisplayString(id) + "\r\n");
                int eventState = abuf.decodeEnumerated(1);
                str.append("eventState=" + BACnetDebug.tsEventState(eventState) + "\r\n");
                byte[] ackTrans = abuf.decodeBitString(2);
                str.append("ackTrans=" + BACnetDebug.tsTransitionBits(ackTrans) + "\r\n");
                abuf.decodeOpen(3);
                str.append("eventTimeStamps: \r\n");
                // Each entry carries three timestamps, and each one may be a time, a sequence
                // number or a date-time, so all three context tags are tested in turn.
                for (int i = 0; i < 3; i++) {
                    if (abuf.isContext(0)) {
                        byte[] time = abuf.decodeTime(0);
                        CJTimeContent cjtime = new CJTimeContent(time[0], time[1], time[2], time[3]);
                        str.append("time=" + cjtime.toString());
                    }
                    if (abuf.isContext(1)) {
                        int seq = abuf.decodeUnsigned(1);
                        str.append("sequenceNumber=" + seq);
                    }
                    if (abuf.isContext(2)) {
                        CJTimeStamp dateTime = abuf.decodeDateTime(2);
                        str.append("dateTime=" + dateTime.getDateContent().toString() + " "
                                + dateTime.getTimeContent().toString());
                    }
                    str.append("\r\n");
                }
                abuf.decodeClose(3);
                int type = abuf.decodeEnumerated(4);
                str.append("notifyType=" + BACnetDebug.tsNotifyType(type) + "\r\n");
                byte[] eventEnable = abuf.decodeBitString(5);
                str.append("eventEnable=" + BACnetDebug.tsTransitionBits(eventEnable) + "\r\n");
                str.append("eventPriorities: \r\n");
                abuf.decodeOpen(6);
                // Three priorities are read with no context tag, in application-tagged form.
                for (int i = 0; i < 3; i++) {
                    int priority = abuf.decodeUnsigned(-1);
                    str.append("[" + i + "]=" + priority);
                    str.append("\r\n");
                }
                str.append("\r\n");
                abuf.decodeClose(6);
            }
            abuf.decodeClose(0);
            moreEvents = abuf.decodeBoolean(1);
            str.append("moreEvents=" + moreEvents + "\r\n");
        } catch (CommException e) {
            // The partial text is printed here and again on stdout below, so a failed parse still
            // shows the entries decoded before the error.
            stderr.println("Error parsing string: " + str.toString() + "Exception: " + e.getMessage());
        }
        stdout.println(str.toString());
        // The last object id is returned only when moreEvents was decoded as true, so a caller can
        // pass it back to continue the listing; a parse failure leaves moreEvents false and yields
        // -1 even though some entries were printed.
        return moreEvents ? lastOid : -1;
    }

    private String parseAlarmSummary(Buffer buf) {
        StringBuffer str = new StringBuffer(30);
        try {
            ASNBuffer abuf = (ASNBuffer) buf;
            // Entries are read one after another until the buffer is used up; a failure part way
            // through keeps the text decoded so far.
            while (abuf.hasMore()) {
                int id = abuf.decodeObjectId(-1);
                str.append("objectIdentifier=" + BACnet.intToDisplayString(id) + "\r\n");
                int eventState = abuf.decodeEnumerated(-1);
                str.append("alarmState=" + BACnetDebug.tsEventState(eventState) + "\r\n");
                byte[] ackTrans = abuf.decodeBitString(-1);
                str.append("ackTrans=" + BACnetDebug.tsTransitionBits(ackTrans) + "\r\n");
                str.append("\r\n");
            }
        } catch (CommException e) {
            stderr.println("Error parsing string: " + str.toString() + "Exception: " + e.getMessage());
        }
        return str.toString();
    }

    private void doGetEnrollmentSummary() {
        ASNBuffer buffer = new ASNBuffer(50);
        String ackFilterStr = nextStringArg("all");
        // 0 = all, 1 = acked, 2 = not-acked
        int ackFilter = 0;
        // Any value other than "acked" or "not-acked", including a misspelling, falls back to 0
        // and asks for all entries.
        if (ackFilterStr.equals("acked")) {
            ackFilter = 1;
        } else if (ackFilterStr.equals("not-acked")) {
            ackFilter = 2;
        }
        try {
            buffer.encodeEnumerated(0, ackFilter);
            BACnetContainer container = new BACnetContainer(vars.bacnetDevice, vars.bacnetDevice);
            container.setBuffer(buffer);
            BACnetServiceRequest request = new BACnetServiceRequest(120, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);
            Buffer buf = container.getBuffer();
            stdout.println(parseEnrollmentSummary(buf));
        } catch (CJException ex) {
            stderr.println("EnrollmentSummary failed: " + ex.getMessage());
        }
    }

    private String parseEnrollmentSummary(Buffer buf) {
        StringBuffer str = new StringBuffer(30);
        ASNBuffer abuf = (ASNBuffer) buf;
        try {
            while (abuf.hasMore()) {
                int id = abuf.decodeObjectId(-1);
                str.append("objectIdentifier=" + BACnet.intToDisplayString(id) + "\r\n");
                int eventType = abuf.decodeEnumerated(-1);
                str.append("eventType=" + BACnetDebug.tsEventType(eventType) + "\r\n");
                int eventState = abuf.decodeEnumerated(-1);
                str.append("eventState=" + BACnetDebug.tsEventState(eventState) + "\r\n");
                int priority = abuf.decodeUnsigned(-1);
                str.append("priority=" + priority + "\r\n");
                // Notification class is optional, so a decode failure here is reported and parsing
                // goes on with the next entry, without rolling back the read.
                try {
                    int notClass = abuf.decodeUnsigned(-1);
                    str.append("notificationClass=" + notClass + "\r\n");
                } catch (CommException e) {
                    stderr.println("notificationClass is optional and was not here. Continuing to parse. ");
                }
            }
        } catch (CommException e) {
            stderr.println("Error parsing string: " + str.toString());
        }
        return str.toString();
    }

    /**
     * Enroll this client in the recipient list, either by object id or by address.
     */
    private void doBACnetEnrollme() {
        String type = nextStringArg("object");
        ASNBuffer buffer = new ASNBuffer(100);
        // An unknown type is only reported; execution continues and the request is still sent
        // without any recipient encoded.
        if (!type.equals("address") && !type.equals("object")) {
            stderr.println("Sorry can't enroll of type " + type + " Use either object or address");
        }
        try {
            // A single byte of all ones, used with a length of 7 bits, marks every day of the week
            // as valid.
            byte[] validDays = {-1};
            byte[] fromTime = {0, 0, 0, 0};
            // The window ends at 23:00:00.00, so the hour after that is not covered.
            byte[] toTime = {23, 0, 0, 0};
            buffer.encodeBitString(-1, validDays, 7);
            buffer.encodeTime(-1, fromTime, 4);
            buffer.encodeTime(-1, toTime, 4);
            BACnetDevice device = vars.getClientProcessor().getClientHelper().getDevice();
            // The "8:" prefix builds the object id string for this client's device instance before
            // it is turned into an int.
            String strdevid = "8:" + device.getInstance();
            int devid = BACnet.stringToInt(strdevid);
            if (type.equals("address")) {
                buffer.encodeOpen(1);
                // The address comes from the device's binding table using the device id, with 1000
                // passed as the last argument.
                BACnetAddressBinding addrBinding = device.getAddressBindingTable().getAddressBinding(devid, 1000);
                buffer.encodeAddress(-1, addrBinding.getAddress());
                buffer.encodeClose(1);
            } else if (type.equals("object")) {
                buffer.encodeObjectId(0, devid);
            }
            int processId = nextIntArg(1);
            buffer.encodeUnsigned(-1, processId);
            boolean confirmed = nextStringArg("true").equals("true");
            buffer.encodeBoolean(-1, confirmed);
            // All ones over 3 bits enables every transition.
            byte[] transitions = {-1};
            buffer.encodeBitString(-1, transitions, 3);
            BACnetPropertyContainer container = new BACnetPropertyContainer(vars.bacnetDevice, vars.bacnetObject, 102,
                    -1, -1);
            container.setBuffer(buffer);
            BACnetServiceRequest request = new BACnetServiceRequest(102, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);
            stdout.println("Set enrollment.");
        } catch (CJException e) {
            stderr.println("Can't encode recipient list. " + e.getMessage());
        }
    }

    private void doBACnetTrendEx() {
        allowBuiltins();
        // The array has one slot fewer than the full argument list; slot 0 is overwritten with
        // "trends", and the remaining arguments fill the rest, so the sizes only match when
        // exactly one argument has already been consumed.
        String[] args = new String[getArgs().length - 1];
        args[0] = "trends";
        int i = 1;
        while (hasMoreArgs()) args[i++] = nextStringArg(null);
        simpleExec("trends", args);
    }

    /**
     * Show the first count trends in the Log Object
     * @param count the number of trends to receive
     */
    private void showFirstTrends(int count) {
        stdout.println("Showing the first " + count + " trends in this Log Object.");
        BACnetReadRangeContainer container = new BACnetReadRangeContainer(vars.bacnetDevice, vars.bacnetObject,  131);

        GregorianCalendar gc = new GregorianCalendar();
        // A cleared calendar holds the epoch start, so reading newer than it returns records from
        // the start of the log.
        gc.clear();

        CJTimeStamp ts = new CJTimeStamp(gc);
        container.setByTimeNew(ts, count);
        doTrends(container);
    }

    private void doBACnetTrends() {

        doBACnetHere();

        String type = nextStringArg("byposition");

        BACnetReadRangeContainer container = new BACnetReadRangeContainer(vars.bacnetDevice, vars.bacnetObject,  131);

        if (type.equals("byposition")) {
            int position = nextIntArg(1);
            int count = nextIntArg(10);
            container.setByPosition(position, count);
            doTrends(container);
        } else if (type.equals("bytime")) {
            int count = nextIntArg(10);
            CJTimeStamp ts = nextTimeStampArg(null);
            container.setByTime(ts, count);
            doTrends(container);
        } else if (type.equals("bysequence")) {
            int sequence = nextIntArg(1);
            int count = nextIntArg(10);
            container.setBySequence(sequence, count);
            doTrends(container);
        } else if (type.equals("bytimenew")) {
            int count = nextIntArg(10);
            CJTimeStamp ts = nextTimeStampArg(new CJTimeStamp(new Date()));
            container.setByTimeNew(ts, count);
            doTrends(container);
        } else if (type.equals("first")) {
            // Show the first several trends from the log object
            int count = nextIntArg(120);
            showFirstTrends(count);
        } else if (type.equals("all")) {
            doTrends(container);
        } else if (type.equals("test")) {
            // The newer by-time-new form is tested only when the node both supports it and has it
            // enabled; otherwise the older by-time and by-range forms are tested.
            if (BACnetTrend.supports2001bTrends(currentNode) && BACnetTrend.enabled2001bTrends(currentNode)) {
                stdout.println("byTimeNew +count OLD DATE -- Note: data cannot be ANY according to BTL");
                GregorianCalendar gc = new GregorianCalendar();
                gc.clear();

                CJTimeStamp ANYts = nextTimeStampArg(new CJTimeStamp(gc));
                container.setByTimeNew(ANYts, 10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module. Received " + container.getItemCount());
                if (!container.isFirstItem())
                    stdout.println("Expected first item from module.");
                CJTimeStamp firstts = container.getBeginningDateTime();
                CJTimeStamp ets = container.getEndingDateTime();
                // A null ending time is only reported here; the test goes on and uses it further
                // down.
                if (ets == null) {
                    stdout.println("Cannot continue because end time is not correctly set. " + ets);
                }
                // This check comes after the first request so that an empty log stops the test
                // before its timestamps are used for comparisons.
                if (container.getItemCount() == 0) {
                    stdout.println("There are no trends in this trend object.  Cannot continue with this test.");
                    return;
                }
                stdout.println("byTimeNew +count " + firstts);
                container.setByTimeNew(firstts, 10);
                doTrends(container);
                CJTimeStamp b1ts = container.getBeginningDateTime();
                if (container.getItemCount() != 10) {
                    stdout.println("Expected 10 records from module. Received " + container.getItemCount());
                }
                if (!(b1ts.getDate().after(firstts.getDate())))
                    stdout.println("Expected the first retrieved date " + b1ts +
                            " to be after requested " + firstts);
                Date currDate = new Date();
                CJTimeStamp currts = new CJTimeStamp(currDate);
                stdout.println("byTimeNew -count " + currDate);
                container.setByTimeNew(currts, -10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module.  Received " + container.getItemCount());
                if (!container.getEndingDateTime().getDate().before(currDate))
                    stdout.println("Expected the last date received " + container.getEndingDateTime() +
                            " to be less than currDate " + currts);
                stdout.println("byTimeNew -count " + ets);
                container.setByTimeNew(ets, -10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module.  Received " + container.getItemCount());
                // Passes when the last returned date is before or equal to the requested end,
                // matching a read backward from that time.
                if (!(container.getEndingDateTime().getDate().before(ets.getDate())) &&
                        !container.getEndingDateTime().getDate().equals(ets.getDate()))
                    stdout.println("Expected the last date received " + container.getEndingDateTime() +
                            " to be less than or equal to requested " + ets);
            } else {
                stdout.println("byTime +count ANY");
                // A default time stamp stands for an unspecified time, used as the open end in the
                // by-time and range requests below.
                CJTimeStamp ANYts = new CJTimeStamp();
                container.setByTime(ANYts, 10);
                doTrends(container);
                // This branch checks getCount while the others check getItemCount.
                if (container.getCount() != 10)
                    stdout.println("Expected 10 records from module. Received " + container.getCount());
                if (!container.isFirstItem())
                    stdout.println("Expected first item from module.");
                CJTimeStamp firstts = container.getBeginningDateTime();
                CJTimeStamp ets = container.getEndingDateTime();
                stdout.println("byTime +count " + ets);
                container.setByTime(ets, 10);
                doTrends(container);
                CJTimeStamp b1ts = container.getBeginningDateTime();
                if (container.getItemCount() != 10) {
                    stdout.println("Expected 10 records from module. Received " + container.getItemCount());
                }
                if (!(b1ts.getDate().after(ets.getDate())))
                    stdout.println("Expected the first retrieved date " + b1ts +
                            " to be after requested " + ets);
                stdout.println("byTime -count ANY");
                container.setByTime(ANYts, -10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from the module. Received " + container.getItemCount());
                if (!container.isLastItem())
                    stdout.println("Expected to get the most recent record out of module.");

                Date currDate = new Date();
                CJTimeStamp currts = new CJTimeStamp(currDate);
                stdout.println("byTime -count " + currDate);
                container.setByTime(currts, -10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module.  Received " + container.getItemCount());
                if (!container.getEndingDateTime().getDate().before(currDate))
                    stdout.println("Expected the last date received " + container.getEndingDateTime() +
                            " to be less than currDate " + currts);
                stdout.println("byRange ANY ANY");
                container.setTimeRange(ANYts, ANYts);
                doTrends(container);
                if (!container.isFirstItem())
                    stdout.println("Expected first item from module.");
                firstts = container.getBeginningDateTime();
                ets = container.getEndingDateTime();
                stdout.println("byRange " + firstts + " ANY");
                container.setTimeRange(firstts, ANYts);
                doTrends(container);
                b1ts = container.getBeginningDateTime();
                CJTimeStamp e1ts = container.getEndingDateTime();
                if (!(b1ts.getDate().after(firstts.getDate())))
                    stdout.println("Expected the first retrieved date " + b1ts +
                            " to be after requested " + ets);
                stdout.println("byRange " + b1ts + " " + e1ts);
                container.setTimeRange(b1ts, e1ts);
                doTrends(container);
                CJTimeStamp b2ts = container.getBeginningDateTime();
                CJTimeStamp e2ts = container.getEndingDateTime();
                if (!(b2ts.getDate().after(b1ts.getDate())))
                    stdout.println("Requested date " + b1ts +
                            " should be before the received date " + b2ts);
                if (e2ts.getDate().after(e1ts.getDate()))
                    stdout.println("Requested end date " + e1ts +
                            " should be equal or after " + e2ts);
                stdout.println("byRange ANY " + e1ts);
                container.setTimeRange(ANYts, e1ts);
                doTrends(container);
                if (!container.isFirstItem())
                    stdout.println("Expected first item from module.");
                CJTimeStamp e3ts = container.getEndingDateTime();
                if (e3ts.getDate().after(e1ts.getDate())) {
                    stdout.println("Requested end date " + e1ts + " should be equal or after " + e3ts);
                }
            }
        } else {
            stdout.println("Unknown type of request.");
        }
    }

    private void doTrends(BACnetReadRangeContainer container) {
        try {
            requestTrends(container);
            processTrendResponse(container);
        } catch (CJException e) {
            stderr.println("Error trends " + e.getMessage());
        }
    }

    /**
     * Parse the next argument as month/day/year:hour:min:sec, or fall back to ts.
     */
    private CJTimeStamp nextTimeStampArg(CJTimeStamp ts) {

        String time = nextStringArg("");
        // Each of the six fields is read with nextToken, so an argument with fewer than six parts
        // throws NoSuchElementException, and a non-numeric part throws NumberFormatException;
        // neither is caught here.
        if (time.length() > 0) {
            StringTokenizer tok = new StringTokenizer(time, "/:");
            int month = Integer.parseInt(tok.nextToken());
            int day = Integer.parseInt(tok.nextToken());
            int year = Integer.parseInt(tok.nextToken());
            
            int hour = Integer.parseInt(tok.nextToken());
            int min = Integer.parseInt(tok.nextToken());
            int sec = Integer.parseInt(tok.nextToken());

            // Calendar months are zero-based while the argument and CJDateContent take one-based
            // months, so "3/15/2024:10:30:0" builds the calendar with month 2 but the date content
            // with month 3.
            Calendar c = new GregorianCalendar(year, month - 1, day);
            CJDateContent dc = new CJDateContent(year, month, day, CJDateContent.getCompatibleDayOfWeek(c));
            CJTimeContent tc = new CJTimeContent(hour, min, sec, 0);

            ts = new CJTimeStamp(dc, tc);
        } else if (ts == null) {
            ts = new CJTimeStamp();
        }
        return ts;
    }

    private void requestTrends(BACnetReadRangeContainer container)
        throws CJException {
        CJServiceRequest serviceReq = new BACnetServiceRequest(
            103, 20, container, null);
        vars.getClientService().doSyncRequest(serviceReq, vars.waitTime);
    }

    private void processTrendResponse(BACnetReadRangeContainer container) {
        try {
            int obj_type = BACnet.getObjidType(container.getObjid());
            ASNBuffer buffer = (ASNBuffer) container.getBuffer();
            // The result flags are read first because the decode order must follow the context
            // tags 3, 4, 5 and 6 in sequence.
            container.setResultFlags((int) buffer.decodeBitStringAsLong(3));
            stdout.println("resultFlags=" + container.getResultFlags());
            int itemCount = buffer.decodeUnsigned(4);
            stdout.println("Item Count: " + itemCount);
            container.setItemCount(itemCount);
            // The item count is only a capacity hint; the loop below trusts it and decodes exactly
            // that many records from inside context 5.
            List<CoreTrendRecord> records = new ArrayList<>(itemCount);
            if (buffer.isContext(5)) {
                buffer.decodeOpen(5);
                for (int i = 0; i < itemCount; i++) {
                    CoreTrendRecord record = null;
                    // 20 = trend log, 25 = event log, 27 = trend log multiple
                    switch (obj_type) {
                        case 20:
                            record = BACnetDecodeLogRecord.decode(buffer);
                            break;
                        case 27:
                            record = BACnetDecodeLogMultipleRecord.decode(buffer);
                            break;
                        case 25:
                            record = BACnetDecodeEventLogRecord.decode(buffer);
                            break;
                    }
                    // A record is null when the object type is not one of the three cases, and
                    // only non-null records move the beginning and ending dates, so for any other
                    // object type both dates keep whatever the container held from an earlier
                    // request.
                    if (record !=null) {
                        // The beginning date is set only when item 0 decodes to a record; the
                        // ending date follows every decoded record, so it ends up at the last one.
                        if (i == 0)
                            container.setBeginningDate(new CJTimeStamp(record.getTimestamp()));
                        container.setEndingDate(new CJTimeStamp(record.getTimestamp()));
                    }
                    records.add(record);
                }
            }
            // The close tag for context 5 is decoded even when no open tag was seen, so a response
            // without an item list fails here with a CommException and prints nothing further.
            buffer.decodeClose(5);
            if (buffer.isContext(6)) {
                // First Sequence Number
                int firstSequenceNumber = buffer.decodeUnsigned(6);
                // Sequence numbers run on from the first one by list index, so a record left null
                // by an unhandled object type still uses up one number: with first number 40 and
                // items [A, null, B], A gets 40 and B gets 42.
                for (int i = 0; i < records.size(); i++) {
                    CoreTrendRecord rec = records.get(i);
                    if (rec != null)
                        rec.setSequenceNumber(firstSequenceNumber + i);
                }
                stdout.println("firstSequenceNumber=" + firstSequenceNumber);
            }
            records.forEach(rec -> {
                if (rec != null) {
                    stdout.println(rec.fullToString());
                }
            });
        } catch (CommException e) {
            showException(e);
        }
    }

    private void doBACnetSend() {
        List<Integer> netlist = new ArrayList<>();

        String type = nextStringArg(null);
        String filename = nextStringArg("");

        if (type == null || filename.length() == 0) {
            stderr.println("Usage: bacnet send iamrouter <netfilename>");
            return;
        }

        // Any type other than "iamrouter" is accepted by the usage check but does nothing.
        if (type.equals("iamrouter")) {
            try {
                BufferedReader reader = null;
                try {
                    File netListFile = new File(filename);
                    // The list file must lie under the product base directory and end in ".text"
                    // before it is opened.
                    assertDescendencyAndExtension(CJProductDirectories.getBaseDir(), ".text", netListFile);
                    reader = new BufferedReader(new FileReader(netListFile));
                    String nextLine = reader.readLine();
                    while (nextLine != null) {
                        // Each line must hold exactly one integer network number; a blank or
                        // non-numeric line throws, and the catch below then skips the send
                        // completely.
                        int net = Integer.parseInt(nextLine);
                        netlist.add(net);
                        nextLine = reader.readLine();
                    }
                } finally {
                    // The reader is closed even when parsing fails, and a failure while closing is
                    // ignored so it does not hide the original error.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
                sendIAMRouter(vars.getClientProcessor().getProtocol().getDataLink(), netlist);
            } catch (Exception ex) {
                stderr.println("Error: " + ex);
            }
        }
    }

}
