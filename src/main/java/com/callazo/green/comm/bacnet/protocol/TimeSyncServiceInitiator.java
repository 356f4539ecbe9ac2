/*
 * Keeps a device's time-synchronization settings (two recipient lists, an interval, an alignment
 * flag and an offset) and periodically sends time-sync and UTC time-sync requests to each
 * recipient through the service. Settings live in an ITimeSyncAccessor: either the caller's, or an
 * inner one that mirrors them to a properties file. Property writes and list edits arrive through
 * decodeProperty and the add and remove element methods. Each stores the change through the
 * accessor, then calls updateEvent to reschedule. start loads the stored settings and schedules
 * the timed event, whose run sends the requests and asks reCalculateEvent for the next delay.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.bacnet.service.BACnetTimeSyncContainer;
import com.callazo.green.comm.bacnet.service.BACnetUTCTimeSyncContainer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.serviceframework.Service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * Time Synchronization Service Initiator
 * <p>
 * Either uses a supplied accessor to a list of recipients to send time synchronization data
 * to or a disk based access.
 */
public class TimeSyncServiceInitiator implements IBACnetServiceInitiator, ITimeSyncAccessor {
    private final static CJTrace trace = new CJTrace(TimeSyncServiceInitiator.class);
    /**
     * Target for outgoing requests. start refuses to run while this is null, and executeTimeSync
     * sends nothing.
     */
    private Service service = null;
    /**
     * Device identifier, placed in both object fields of every BACnetErrorException built here.
     */
    private int objid = -1;
    /**
     * Set to this by the constructor. The timed event sends nothing while it is still null and
     * retries after 10.
     */
    private TimeSyncServiceInitiator theInstance = null;
    /**
     * Holds every setting this class reads or writes; the constructor always assigns it.
     */
    private ITimeSyncAccessor myAccessor = null;

    /**
     * In-memory settings store that writes every change to a properties file in the working
     * directory and reads it back in load. Interval and offset are held in minutes. Each property
     * is saved as the bytes produced by encodeProperty, turned into a string by CJIO.
     */
    private class myTimeSyncAccessor implements ITimeSyncAccessor {
        private boolean align_intervals = false;
        private int time_synchronization_interval = 0;
        private int interval_offset = 0;
        private List<BACnetRecipient> time_synchronization_recipients = new ArrayList<BACnetRecipient>();
        private List<BACnetRecipient> utc_time_synchronization_recipients = new ArrayList<BACnetRecipient>();
        /**
         * Resolved against filePath, which is the JVM's working directory when the accessor is
         * created.
         */
        String pathFileName = "bacnetdevice_properties.txt";
        private final File filePath = new File(System.getProperty("user.dir"));
        /**
         * One entry per property, keyed by the property identifier enum's string form; it is kept
         * between writes, so keys already loaded stay in the file.
         */
        private Properties myProperties = new Properties();
        /**
         * Turned off while readDiskFile decodes, so the setters it triggers do not rewrite the
         * file while it is half loaded.
         */
        private boolean save_properties = true;

        @Override
        public List<BACnetRecipient> getUTCTimeSynchronizationList() {
            // Read-only view of the backing list, so it reflects later set calls.
            return Collections.unmodifiableList(utc_time_synchronization_recipients);
        }

        @Override
        public void setUTCTimeSynchronizationList(List<BACnetRecipient> myList) {
            // clear runs before addAll, so myList must not be a view of this same list or it would
            // be emptied first; every caller here passes a fresh copy.
            utc_time_synchronization_recipients.clear();
            utc_time_synchronization_recipients.addAll(myList);
            saveChanges();
        }

        @Override
        public List<BACnetRecipient> getTimeSynchronizationList() {
            return Collections.unmodifiableList(time_synchronization_recipients);
        }

        @Override
        public void setTimeSynchronizationList(List<BACnetRecipient> myList) {
            time_synchronization_recipients.clear();
            time_synchronization_recipients.addAll(myList);
            saveChanges();
        }

        @Override
        public int getTimeSynchronizationInterval(TimeUnit units) {
            // Stored minutes are converted out; e.g. 5 minutes read in SECONDS gives 300.
            return (int) units.convert(time_synchronization_interval, TimeUnit.MINUTES);
        }

        @Override
        public void setTimeSynchronizationInterval(int interval, TimeUnit units) {
            // TimeUnit.convert truncates, so 90 SECONDS stores 1 minute and 30 SECONDS stores 0,
            // which updateEvent treats as switched off.
            time_synchronization_interval = (int) TimeUnit.MINUTES.convert(interval, units);
            saveChanges();
        }

        @Override
        public boolean getAlignInterval() {
            return align_intervals;
        }

        @Override
        public void setAlignInterval(boolean align) {
            align_intervals = align;
            saveChanges();
        }

        @Override
        public int getIntervalOffset(TimeUnit units) {
            return (int) units.convert(interval_offset, TimeUnit.MINUTES);
        }

        @Override
        public void setIntervalOffset(int interval, TimeUnit units) {
            // Same minute truncation as the interval.
            interval_offset = (int) TimeUnit.MINUTES.convert(interval, units);
            saveChanges();
        }

        @Override
        public void load() {
            // A read failure is printed and the values already in memory stay.
            try {
                readDiskFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Every setter ends here, so each change rewrites the whole file unless a load is in
         * progress.
         */
        private void saveChanges() {
            if (save_properties) {
                try {
                    writeDiskFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Creates an empty file when missing, so the first load finds no entries and each setting
         * keeps its default.
         */
        private File openFile(File path) throws IOException {
            File file = null;
            try {
                file = new File(path, pathFileName);
                if (!file.exists()) {
                    boolean created = file.createNewFile();
                    if (!created) {
                        throw new IOException("Could not create file." + file.getAbsolutePath());
                    }
                }
            } catch (IOException io) {
                throw io;
            }
            return file;
        }

        private void readDiskFile() throws IOException {
            InputStream in = null;
            File file = openFile(filePath);
            // Saving is off for the whole decode, because each decoded property calls a setter.
            changeSaveState(false);


            try {
                in = new BufferedInputStream(new FileInputStream(file));
                myProperties.load(in);
                try {
                    // Each stored property is decoded through the outer decodeProperty, which
                    // calls the setters and updateEvent just as a network write would. A
                    // CommException ends the loop, and properties decoded before it keep their new
                    // values.
                    int[] myprops = getOptionalPropids();
                    for (int prop : myprops) {
                        readProperty(prop);
                    }
                } catch (CommException ce) {
                }
            }
            finally {
                if (in != null) {
                    in.close();
                }
                // In finally, so saving is switched back on even when loading fails.
                changeSaveState(true);
            }

        }

        private void changeSaveState(boolean val) {
            save_properties = val;
        }

        private void writeDiskFile() throws IOException {
            if (trace.detail) {
                trace.info("write time sync data to disk");
            }
            try {
                // Re-encodes every optional property from current values, so each write stores the
                // full state rather than only the changed field. A CommException ends encoding,
                // but the file is still written with what was collected.
                int[] myprops = getOptionalPropids();
                for (int prop : myprops) {
                    writeProperty(prop);
                }
            } catch (CommException ce) {
            }
            File file = openFile(filePath);
            // The stream replaces the file's previous contents.
            OutputStream out = new FileOutputStream(file);
            try {
                out = new BufferedOutputStream(out);
                myProperties.store(out, "");
            }
            finally {
                // Closing the buffered wrapper flushes it and closes the underlying file stream.
                out.close();
            }

        }

        private void readProperty(int propid) throws CommException {
            BACnetPropertyIdentifier pi = BACnetPropertyIdentifier.getEnum(propid);
            String value = myProperties.getProperty(pi.toString());

            // A missing key leaves the current value. Index -1 is passed because decodeProperty
            // rejects any other index for these properties.
            if (value != null) {
                byte data[] = CJIO.stringToByteArray(value);
                BACnetPacket packet = new BACnetPacket(data, data.length);
                decodeProperty(packet, propid, -1, -1);
            }
        }

        private void writeProperty(int propid) throws CommException {
            BACnetPropertyIdentifier pi = BACnetPropertyIdentifier.getEnum(propid);
            BACnetPacket packet = new BACnetPacket();
            // Index -1 keeps encodeProperty from raising its not-an-array error.
            encodeProperty(packet, propid, -1);
            byte[] data = packet.getBuffer().getData();

            // Convert to String
            String value = CJIO.byteArrayToString(data);
            myProperties.put(pi.toString(), value);
        }
    }

    /**
     * Uses the built-in file-backed accessor.
     */
    public TimeSyncServiceInitiator(int devid, Service service) {
        this(devid, service, null);
    }

    public TimeSyncServiceInitiator(int devid, Service service, @Nullable ITimeSyncAccessor accessor) {
        this.objid = devid;
        this.service = service;
        theInstance = this;

        if (accessor != null) {
            myAccessor = accessor;
        } else {
            myAccessor = new myTimeSyncAccessor();

        }

    }

    /**
     * Timer task that sends the requests and then reschedules itself with the delay
     * reCalculateEvent gives for the current time, so each run plans the next one.
     */
    private TimedEvent event = new TimedEvent() {

        public void run() {
            if (theInstance != null) {
                Date nowDate = new Date(CJIO.currentTimeMillis());
                if (trace.general) {
                    trace.info("Requesting TimeSync.. current time is: " + nowDate);
                }
                theInstance.executeTimeSync();
                int delay = theInstance.reCalculateEvent(nowDate);
                reschedule(delay);
            } else {
                reschedule(10);
            }
        }

        public String getName() {
            return "TimeSync Devices";
        }
    };

    /**
     * Unschedules when the interval is 0 or both lists are empty, so the timer never runs with
     * nothing to send. The zero check also keeps reCalculateEvent from taking a remainder by zero.
     * Otherwise it schedules the next run counted from now.
     */
    protected void updateEvent() {
        if (getTimeSynchronizationInterval(TimeUnit.MINUTES) == 0) {
            event.unschedule();
            return;
        }

        if ((getTimeSynchronizationList().size() == 0) && (getUTCTimeSynchronizationList().size() == 0)) {
            event.unschedule();
            return;
        }

        Date nowDate = new Date(CJIO.currentTimeMillis());
        int value = reCalculateEvent(nowDate);
        event.schedule(value);
    }

    /**
     * Returns the delay, in seconds, to the next sync. Without alignment it is one full interval.
     * With alignment the delay lands on the next multiple of the interval, counted from the top of
     * the hour when the interval divides 60, or from midnight when it divides 1440. The offset
     * modulo the interval is then added. Example: interval 15 at minute 07 with offset 2 gives
     * adjusted 15 - 7 = 8, plus 2 = 10 minutes, returned as 600.
     */
    protected int reCalculateEvent(Date nowdate) {
        int next_schedule_time = getTimeSynchronizationInterval(TimeUnit.MINUTES);

        if (getAlignInterval()) {
            next_schedule_time = 0;  // we're using as offset now
            int adjusted = 0;
            int myInterval = getTimeSynchronizationInterval(TimeUnit.MINUTES);

            if (60 % myInterval == 0) {
                // beginning of hour alignment
                int alignment = nowdate.getMinutes();
                // At minute 0 the remainder is 0, so adjusted is a full interval rather than 0.
                adjusted = myInterval - (alignment % myInterval);
            } else {
                // Example: interval 120 at 03:30 gives 120 - (210 % 120) = 30 minutes, so the sync
                // lands at 04:00. Intervals that divide neither 60 nor 1440 get no alignment and
                // no offset: the next sync is one full interval away.
                if (1440 % myInterval == 0) {
                    // beginning of day alignment
                    int alignment = nowdate.getHours() * 60;
                    // Date's hour and minute getters read local time, so day alignment follows
                    // local midnight.
                    int malignment = nowdate.getMinutes();
                    adjusted = myInterval - ((alignment + malignment) % myInterval);
                } else {
                    adjusted = myInterval - getIntervalOffset(TimeUnit.MINUTES) % myInterval;
                }
            }
            // An offset larger than the interval wraps; offset 20 with interval 15 adds 5.
            int offset = getIntervalOffset(TimeUnit.MINUTES) % myInterval;
            // A negative remainder in the unaligned branch can push adjusted past one interval;
            // this pulls it back by one interval.
            if (adjusted > myInterval) {
                adjusted -= myInterval;
            }
            next_schedule_time += (offset + adjusted);
        }
        return next_schedule_time * 60; // turn minutes into seconds
    }

    /**
     * Queues one request per recipient in each list. Each recipient is addressed by device
     * identifier, or by network and MAC address when the identifier is -1.
     */
    private void executeTimeSync() {
        if (service == null) {
            System.out.println("Service is null - cannot send the scheduled time synchronization: " + new Date());
            return;
        }

        List<BACnetRecipient> tlist = getTimeSynchronizationList();


        for (BACnetRecipient r : tlist) {
            BACnetTimeSyncContainer container;

            if (r.getDeviceIdentifier() != -1) {
                container = new BACnetTimeSyncContainer(BACnet.intToString(r.getDeviceIdentifier()),
                        r.getTimezone(),
                        r.getUseDST());
            } else {
                container = new BACnetTimeSyncContainer(r.getAddress().getNetwork(), r.getAddress().getMacAddress(),
                        r.getTimezone(),
                        r.getUseDST());
            }
            // A failed enqueue is printed, and the remaining recipients are still sent.
            try {
                service.putAsyncRequest(new BACnetServiceRequest(118,
                        20,
                        container,
                        null));
            } catch (CJServiceException ex) {
                ex.printStackTrace();
            }
        }

        List<BACnetRecipient> utclist = getUTCTimeSynchronizationList();
        for (BACnetRecipient r : utclist) {
            // UTC requests carry no timezone or DST flag.
            BACnetUTCTimeSyncContainer container;
            if (r.getDeviceIdentifier() != -1) {
                container = new BACnetUTCTimeSyncContainer(BACnet.intToString(r.getDeviceIdentifier()));
            } else {
                container = new BACnetUTCTimeSyncContainer(r.getAddress().getNetwork(), r.getAddress().getMacAddress());
            }

            try {
                service.putAsyncRequest(new BACnetServiceRequest(122,
                        20,
                        container,
                        null));
            } catch (CJServiceException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The order here is the order in which properties are loaded from the file and saved to it.
     */
    private int[] timeSyncPropertiesArray = {PropertyIdentifier.TIME_SYNCHRONIZATION_RECIPIENTS,
            PropertyIdentifier.UTC_TIME_SYNCHRONIZATION_RECIPIENTS,
            PropertyIdentifier.TIME_SYNCHRONIZATION_INTERVAL,
            PropertyIdentifier.ALIGN_INTERVALS,
            PropertyIdentifier.INTERVAL_OFFSET
    };

    @Override
    public int[] getRequiredPropids() {
        return new int[]{};
    }

    @Override
    public int[] getOptionalPropids() {
        // Returns this shared array itself, not a copy.
        return timeSyncPropertiesArray;
    }

    @Override
    public void start() {
        if (service == null) {
            throw new CJRuntimeException("Time Synchronization cannot be initiated without a processor.");
        } else {
            // Loads before scheduling so that updateEvent sees the stored interval and lists.
            myAccessor.load();
            updateEvent();
        }
    }

    @Override
    public void stop() {
        event.unschedule();
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        switch (propid) {
            case PropertyIdentifier.TIME_SYNCHRONIZATION_RECIPIENTS: {
                ASNBuffer buf = p.getAsnBuffer();
                for (BACnetRecipient r : getTimeSynchronizationList()) {
                    buf = r.encode(buf);
                }
                break;
            }
            case PropertyIdentifier.TIME_SYNCHRONIZATION_INTERVAL:
                p.encodeUnsigned(-1, getTimeSynchronizationInterval(TimeUnit.MINUTES));
                break;
            case PropertyIdentifier.UTC_TIME_SYNCHRONIZATION_RECIPIENTS: {
                ASNBuffer buf = p.getAsnBuffer();
                for (BACnetRecipient r : getUTCTimeSynchronizationList()) {
                    buf = r.encode(buf);
                }
                break;
            }
            case PropertyIdentifier.INTERVAL_OFFSET:
                p.encodeUnsigned(-1, getIntervalOffset(TimeUnit.MINUTES));
                break;

            case PropertyIdentifier.ALIGN_INTERVALS:
                p.encodeBoolean(-1, getAlignInterval());
                break;

        }
        if (index != -1 && isPropertySupported(propid)) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                    null,
                    objid,
                    objid,
                    propid,
                    index,
                    -1);
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch (propid) {
            case PropertyIdentifier.INTERVAL_OFFSET:
                if (index != -1) {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                            null,
                            objid,
                            objid,
                            propid,
                            index,
                            -1);
                }
                setIntervalOffset(p.decodeUnsigned(-1), TimeUnit.MINUTES);
                updateEvent();
                break;
            case PropertyIdentifier.TIME_SYNCHRONIZATION_RECIPIENTS: {
                if (index != -1) {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                            null,
                            objid,
                            objid,
                            propid,
                            index,
                            -1);
                }
                // Recipients are read until the closing tag or the end of data. The result
                // replaces the old list entirely, so an empty value clears it and can stop the
                // timer.
                List<BACnetRecipient> tsr = new ArrayList<BACnetRecipient>();
                ASNBuffer buf = p.getAsnBuffer();
                while (!p.isClose(-1) && p.hasMore()) {
                    BACnetRecipient recipient = BACnetRecipient.decode(buf);
                    tsr.add(recipient);
                }
                setTimeSynchronizationList(tsr);
                updateEvent();
                break;
            }

            case PropertyIdentifier.UTC_TIME_SYNCHRONIZATION_RECIPIENTS: {
                if (index != -1) {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                            null,
                            objid,
                            objid,
                            propid,
                            index,
                            -1);
                }
                List<BACnetRecipient> utctsr = new ArrayList<BACnetRecipient>();
                ASNBuffer buf = p.getAsnBuffer();
                while (!p.isClose(-1) && p.hasMore()) {
                    BACnetRecipient recipient = BACnetRecipient.decode(buf);
                    utctsr.add(recipient);
                }
                setUTCTimeSynchronizationList(utctsr);
                updateEvent();
                break;
            }

            case PropertyIdentifier.TIME_SYNCHRONIZATION_INTERVAL:
                if (index != -1) {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                            null,
                            objid,
                            objid,
                            propid,
                            index,
                            -1);
                }
                // Taken as minutes, the same unit encodeProperty writes.
                setTimeSynchronizationInterval(p.decodeUnsigned(-1), TimeUnit.MINUTES);
                updateEvent();
                break;
            case PropertyIdentifier.ALIGN_INTERVALS:
                if (index != -1) {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                            null,
                            objid,
                            objid,
                            propid,
                            index,
                            -1);
                }
                setAlignInterval(p.decodeBoolean(-1));
                updateEvent();
                break;
        }
    }

    @Override
    public boolean isPropertySupported(int propid) {
        switch (propid) {
            case PropertyIdentifier.TIME_SYNCHRONIZATION_RECIPIENTS:
            case PropertyIdentifier.UTC_TIME_SYNCHRONIZATION_RECIPIENTS:
            case PropertyIdentifier.TIME_SYNCHRONIZATION_INTERVAL:
            case PropertyIdentifier.INTERVAL_OFFSET:
            case PropertyIdentifier.ALIGN_INTERVALS:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        switch (propid) {
            case PropertyIdentifier.TIME_SYNCHRONIZATION_RECIPIENTS: {
                List<BACnetRecipient> time_synchronization_recipients = getTimeSynchronizationList();
                List<BACnetRecipient> newlist = new ArrayList<BACnetRecipient>(time_synchronization_recipients);
                ASNBuffer buf = p.getAsnBuffer();
                while (!p.isClose(-1) && p.hasMore()) {
                    BACnetRecipient recipient = BACnetRecipient.decode(buf);
                    if (!newlist.contains(recipient)) {
                        newlist.add(recipient);
                    }
                }
                setTimeSynchronizationList(newlist);
                updateEvent();
                break;
            }
            case PropertyIdentifier.UTC_TIME_SYNCHRONIZATION_RECIPIENTS: {
                List<BACnetRecipient> utc_time_synchronization_recipients = getUTCTimeSynchronizationList();
                List<BACnetRecipient> newlist = new ArrayList<BACnetRecipient>(utc_time_synchronization_recipients);
                ASNBuffer buf = p.getAsnBuffer();
                while (!p.isClose(-1) && p.hasMore()) {
                    BACnetRecipient recipient = BACnetRecipient.decode(buf);
                    if (!newlist.contains(recipient)) {
                        newlist.add(recipient);
                    }
                }
                setUTCTimeSynchronizationList(newlist);
                updateEvent();
                break;
            }
        }

    }

    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
        switch (propid) {
            case PropertyIdentifier.TIME_SYNCHRONIZATION_RECIPIENTS: {
                // All or nothing: the helper throws before anything changes if any requested
                // element is absent.
                List<BACnetRecipient> newlist = decodeRemoveListElementRecipient(p, getTimeSynchronizationList());
                setTimeSynchronizationList(newlist);
                updateEvent();
                break;
            }


            case PropertyIdentifier.UTC_TIME_SYNCHRONIZATION_RECIPIENTS: {
                List<BACnetRecipient> newlist = decodeRemoveListElementRecipient(p, getUTCTimeSynchronizationList());
                setUTCTimeSynchronizationList(newlist);
                updateEvent();
                break;
            }
        }
    }

    /**
     * Makes two passes over the same encoded elements. The first checks that each one is in myList
     * and, on the first miss, throws ERROR_LIST_ELEMENT_NOT_FOUND with that element's 1-based
     * position; e.g. three elements with the second missing reports element 2. Only after that
     * does the second pass remove them from a copy, so a failed request leaves the stored list
     * untouched.
     */
    private List<BACnetRecipient> decodeRemoveListElementRecipient(BACnetPacket p, List<BACnetRecipient> myList) throws CommException {
        int element = 1;
        int cursor = p.getReadCursor();
        List<BACnetRecipient> newlist = new ArrayList<BACnetRecipient>(myList);
        synchronized (myList) {
            // first pass: every element to remove must be present
            while (!p.isClose(-1) && p.hasMore()) {
                BACnetRecipient decoded = BACnetRecipient.decode(p.getAsnBuffer());
                if (!myList.contains(decoded)) {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                            BACnetErrorException.ERROR_LIST_ELEMENT_NOT_FOUND,
                            null,
                            objid,
                            objid,
                            30,
                            -1,
                            element);
                } else {
                    element++;
                }
            }
            // Rewinds to where the elements began so the second pass decodes the same ones again.
            p.setReadCursor(cursor);

            while (!p.isClose(-1) && p.hasMore()) {
                BACnetRecipient decoded = BACnetRecipient.decode(p.getAsnBuffer());
                // remove drops only the first equal entry.
                newlist.remove(decoded);
            }
        }
        return newlist;
    }


    /**
     * @see com.callazo.green.comm.bacnet.protocol.ITimeSyncAccessor#setAlignInterval(boolean)
     */
    @Override
    public void setAlignInterval(boolean val) {
        // Delegates; with the built-in accessor each setter here also rewrites the properties
        // file.
        myAccessor.setAlignInterval(val);
    }

    /**
     * @see com.callazo.green.comm.bacnet.protocol.ITimeSyncAccessor#getAlignInterval()
     */
    @Override
    public boolean getAlignInterval() {
        return myAccessor.getAlignInterval();
    }

    /**
     * @see com.callazo.green.comm.bacnet.protocol.ITimeSyncAccessor#setIntervalOffset(int, TimeUnit)
     */
    @Override
    public void setIntervalOffset(int val, TimeUnit unit) {
        myAccessor.setIntervalOffset(val, unit);
    }

    /**
     * @see com.callazo.green.comm.bacnet.protocol.ITimeSyncAccessor#getIntervalOffset(TimeUnit)
     */
    @Override
    public int getIntervalOffset(TimeUnit unit) {
        return myAccessor.getIntervalOffset(unit);
    }

    /**
     * @see com.callazo.green.comm.bacnet.protocol.ITimeSyncAccessor#setTimeSynchronizationInterval(int, TimeUnit)
     */
    @Override
    public void setTimeSynchronizationInterval(int val, TimeUnit unit) {
        // Setters here do not reschedule the timer; decodeProperty follows each one with
        // updateEvent.
        myAccessor.setTimeSynchronizationInterval(val, unit);
    }

    /**
     * @see com.callazo.green.comm.bacnet.protocol.ITimeSyncAccessor#getTimeSynchronizationInterval(TimeUnit)
     */
    @Override
    public int getTimeSynchronizationInterval(TimeUnit unit) {
        return myAccessor.getTimeSynchronizationInterval(unit);
    }

    /**
     * @see com.callazo.green.comm.bacnet.protocol.ITimeSyncAccessor#getTimeSynchronizationList()
     */
    @Override
    public List<BACnetRecipient> getTimeSynchronizationList() {
        // The built-in accessor returns a read-only view, so edits must go through the set methods
        // with a new list.
        return myAccessor.getTimeSynchronizationList();
    }

    /**
     * @see com.callazo.green.comm.bacnet.protocol.ITimeSyncAccessor#getUTCTimeSynchronizationList()
     */
    @Override
    public List<BACnetRecipient> getUTCTimeSynchronizationList() {
        return myAccessor.getUTCTimeSynchronizationList();
    }

    /**
     * @see com.callazo.green.comm.bacnet.protocol.ITimeSyncAccessor#setTimeSynchronizationList(java.util.List)
     */
    @Override
    public void setTimeSynchronizationList(List<BACnetRecipient> list) {
        myAccessor.setTimeSynchronizationList(list);
    }

    /**
     * @see com.callazo.green.comm.bacnet.protocol.ITimeSyncAccessor#setUTCTimeSynchronizationList(java.util.List)
     */
    @Override
    public void setUTCTimeSynchronizationList(List<BACnetRecipient> list) {
        myAccessor.setUTCTimeSynchronizationList(list);
    }

    /**
     * @see com.callazo.green.comm.bacnet.protocol.ITimeSyncAccessor#load()
     */
    @Override
    public void load() {
        // With the built-in accessor, loading again rereads the file and, through decodeProperty,
        // reschedules the timer.
        myAccessor.load();
    }
}
