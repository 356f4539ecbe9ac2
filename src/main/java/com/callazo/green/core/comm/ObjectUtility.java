/*
 * Collects the alarm recipients of every notification class object on a BACnet device.
 * getAlarmRecipients reads the device's object list and keeps the notification class identifiers.
 * For each one it reads the recipient list property, and decodeRecipientList walks the returned
 * ASN buffer one recipient at a time. Each AlarmRecipients value names either a device id or a
 * network address, and getRecipient formats whichever one is set.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.core.bacnet.discovery.ObjectDiscovery;
import com.callazo.green.core.comm.connection.Connection;

import java.util.ArrayList;
import java.util.List;

public class ObjectUtility {

    /**
     * One destination from a recipient list. The fields are package-private and set only in the
     * constructor, and only ncInstance has a getter.
     */
    public static class AlarmRecipients {
        int ncInstance;
        String validDays;
        byte[] fromTime;
        byte[] toTime;
        /**
         * A value of -1 means the recipient is identified by addr instead of a device.
         */
        int devid = -1;
        BACnetAddress addr;
        int processId;
        boolean issueConfirmed;
        String transitions;

        public AlarmRecipients(int ncInstance, String validDays, byte[] fromTime, byte[] toTime, int devid, BACnetAddress addr, int processId, boolean issueConfirmed, String transitions) {
            this.ncInstance = ncInstance;
            this.validDays = validDays;
            this.fromTime = fromTime;
            this.toTime = toTime;
            this.devid = devid;
            this.addr = addr;
            this.processId = processId;
            this.issueConfirmed = issueConfirmed;
            this.transitions = transitions;
        }

        public String getRecipient() {
            // With the -1 sentinel the address is shown as network, ":" and a MAC string formatted
            // with MediaType.UNKNOWN and 47808. If formatting throws CJException, addr.toString()
            // is used instead.
            if (devid == -1) {
                try {
                    return addr.getNetwork() + ":" + CJCommUtility.createMacAddressString(addr.getMacAddress(), MediaType.UNKNOWN, 47808);
                } catch (CJException ignored) {
                    return addr.toString();
                }
            } else {
                return BACnet.intToDisplayString(devid);
            }
        }

        public int getNotificationInstance() {
            return ncInstance;
        }

        @Override
        public String toString() {
            // Example: ncInstance 5 with a device recipient gives "<device display>: NC5".
            String ncInstanceString = ": NC" + ncInstance;
            return getRecipient() + ncInstanceString;
        }
    }


    /**
     * Returns the alarm recipients of all notification class objects on the device.
     */
    public static List<AlarmRecipients> getAlarmRecipients(Connection conn, String sdevid) throws CJException {
        List<AlarmRecipients> almList = new ArrayList<>();

        // Object identifiers come back as packed integers, whose type and instance BACnet extracts
        // below.
        List<Integer> lobjid = ObjectDiscovery.getObjectList(conn, sdevid);

        List<Integer> ncList = new ArrayList<>();
        // Only notification class objects are kept, so only they get a recipient-list read.
        for (int objid : lobjid) {
            int objtype = BACnet.getObjidType(objid);
            // 15 = notification class object type
            if (objtype == BACnet.OBJTYPE_NOTIFICATION_CLASS)
                ncList.add(objid);
        }

        for (int ncobj : ncList) {
            // readProperty takes the string form of the identifier. The instance number tags each
            // decoded recipient with its class.
            String sncobjid = BACnet.intToString(ncobj);
            int ncinstance = BACnet.getObjidInstance(ncobj);

            // 102 = recipient list property
            ASNBuffer buf = RPUtility.readProperty(conn, sdevid, sncobjid, BACnet.PROPID_RECIPIENT_LIST, -1);
            List<AlarmRecipients> myrecipients = decodeRecipientList(ncinstance, buf);
            // Results from all classes are merged in object-list order.
            almList.addAll(myrecipients);
        }

        return almList;
    }

    private static List<AlarmRecipients> decodeRecipientList(int ncinstance, ASNBuffer buf) throws CJException {
        List<AlarmRecipients> almList = new ArrayList<>();

        // Stops at the end of the buffer or at closing tag 3. Each pass decodes one recipient in a
        // fixed order: valid days, from time, to time, recipient, process id, confirmed flag,
        // transitions. An empty buffer yields an empty list.
        while (!buf.isEmpty() && !buf.isClose(3)) {
            String validDays = buf.decodeBitStringIntoString(-1);
            byte[] fromTime = buf.decodeTime(-1);
            byte[] toTime = buf.decodeTime(-1);

            int devid = -1;
            BACnetAddress addr = null;
            // Context tag 0 carries a device object id; anything else is decoded as an address
            // under context tag 1, leaving devid at -1.
            if (buf.isContext(0)) {
                devid = buf.decodeObjectId(0);
            } else { // type = 1
                addr = buf.decodeAddress(1);
            }

            int processId = buf.decodeUnsigned(-1);
            boolean issueConfirmed = buf.decodeBoolean(-1);
            String transitions = buf.decodeBitStringIntoString(-1);
            AlarmRecipients almr = new AlarmRecipients(ncinstance, validDays, fromTime, toTime, devid, addr, processId, issueConfirmed, transitions);
            almList.add(almr);
        }
        return almList;
    }

}
