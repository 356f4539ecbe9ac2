/*
 * Defines a BACnet event enrollment object whose properties configure an alarm and whose lifecycle
 * drives an EEAlarmHelper. start creates the helper for a server and resolves the monitored object
 * from the object property reference. decodeProperty calls uninit before that reference changes
 * and reinit after the event type, event parameters or reference change. decodePropertyRestore
 * adds fallback decoding for three properties when the normal decode throws.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.EEAlarmHelper;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetBoolSet;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetChoice;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetTime;
import com.callazo.green.comm.objects.structures.BACnetDeviceObjectPropertyReference;
import com.callazo.green.comm.objects.structures.BACnetEventParameter;
import com.callazo.green.comm.objects.structures.BACnetFaultParameter;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.comm.objects.structures.BACnetTimeStamp;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.List;

public class EventEnrollmentObject extends AbstractObject {

    /**
     * Null until start is called; uninit, reinit and stop each check for null, so before start
     * they do nothing.
     */
    private EEAlarmHelper ah;

    public EventEnrollmentObject(int instance) {
        super(instance, BACnetObjectsSupported.EVENT_ENROLLMENT);
        // As with the other objects, the instance follows without a space, for example "Event
        // Enrollment4".
        objectName.setValue("Event Enrollment" +instance);
        description.setValue("Event Enrollment Object");
        addAllProperties();
    }

    public void addAllProperties() {
        addRequiredProperty(37, new BACnetEnum());
        addRequiredProperty(72, new BACnetEnum());
        addRequiredProperty(83, new BACnetEventParameter());
        addRequiredProperty(78, new BACnetDeviceObjectPropertyReference());
        addRequiredProperty(36, new BACnetEnum());
        addRequiredProperty(35, new BACnetBoolSet(3));
        addRequiredProperty(0, new BACnetBoolSet(-1, false,3));
        addRequiredProperty(17, new BACnetUnsigned());
        // Three time stamps, each a fresh choice of a time tagged 0, an unsigned tagged 1 or a
        // date-time tagged 2; decodePropertyRestore can replace these items with BACnetTimeStamp
        // objects instead.
        addRequiredProperty(130, new BACnetArray<BACnetChoice>(-1, false, 3, ()->new BACnetChoice(new Encodable[] {new BACnetTime(0,false), new BACnetUnsigned(1,false), new BACnetDateTime(2,false)})));
        // Message texts and their configuration are optional here and fixed at three strings each.
        addOptionalProperty(351, new BACnetArray<BACnetCharStr>(-1, false, 3, BACnetCharStr::new));
        addOptionalProperty(352, new BACnetArray<BACnetCharStr>(-1, false, 3, BACnetCharStr::new));
        addRequiredProperty(353, new BACnetBoolean());
        addOptionalProperty(355, new BACnetSequence(new Encodable[] {new BACnetObjId(0, false), new BACnetEnum(1,false), new BACnetUnsigned(2,false)}));
        addOptionalProperty(354,  new BACnetBoolean());
        addOptionalProperty(356,  new BACnetUnsigned());
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addOptionalProperty(103, new BACnetEnum());
        addOptionalProperty(357, new BACnetBoolean());
        addOptionalProperty(359, new BACnetEnum());
        addOptionalProperty(358, new BACnetFaultParameter());

    }

    /**
     * If super.decodeProperty throws, reinit is skipped, so after a failed write to 78 the helper
     * stays uninitialized until a later successful write to 37, 83 or 78, or a new start.
     */
    @Override
    public void decodeProperty(BACnetPacket pkt, int propid, int index, boolean useStagingArea)
            throws CommException
    {
        // a changed object property reference detaches the alarm helper before decoding
        if (propid == 78)
            uninit();
        // For 78, uninit has already run while the old reference is still in place; this decode
        // then replaces the reference.
        super.decodeProperty(pkt, propid, index, useStagingArea);
        // event type, event parameters or object property reference changed
        if (propid == 37 ||
                propid == 83 ||
                propid == 78) {
            // reinit reads the newly decoded reference, so it has to follow the decode; for 78 it
            // pairs with the earlier uninit.
            reinit();
        }
    }

    public void uninit() {
        if (ah != null)
            ah.uninit();
    }

    public void reinit() {
        // Needs both a helper and a server; the server is taken from the helper rather than from a
        // field here, so nothing happens until the helper reports one.
        if (ah != null && ah.getServer() != null) {
            BACnetDeviceObjectPropertyReference dopr = getObjectPropertyReference();
            BACnetServer server = ah.getServer();
            // The monitored object is looked up by the object id inside the current reference on
            // each call, so a changed reference points the helper at the new object.
            IBACnetObject monitoredObject = server.getObject(dopr.getObjectId());
            ah.setMonitoredObject(monitoredObject);
            ah.reinit();
        }
    }

    public void start(BACnetServer server) {
        // The helper gets null as its first argument and this object; this assignment replaces any
        // earlier helper in ah, so call stop first when restarting.
        ah = new EEAlarmHelper(null, this);
        ah.start(server);
        // Running reinit right after ah.start lets the helper resolve its monitored object as soon
        // as it is started, provided getServer then returns a server.
        reinit();
    }

    public void stop() {
        if (ah != null)
            ah.stop();
    }

    @Override
    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException {
        try {
            // The last argument is the int -1, not a boolean, so this calls a different
            // decodeProperty overload from the override above.
            decodeProperty(pkt, pid, -1, -1);
        }
        catch (CommException e) {
            switch(pid) {
                case 351: {
                    // Reads exactly three character strings with tag -1 and replaces the items of
                    // the message-text array with them.
                    List<BACnetCharStr> listOfMessageTexts = new ArrayList<>();
                    for (int i =0; i < 3; i++) {
                        String text = pkt.decodeCharacterString(-1);
                        BACnetCharStr str = new BACnetCharStr(-1, true);
                        str.setValue(text);
                        listOfMessageTexts.add(str);
                    }
                    getEventMessageTexts().setItems(listOfMessageTexts);
                }
                break;

                case 130: {
                    List<BACnetTimeStamp> items = new ArrayList<>();
                    // Always three entries; every branch builds and decodes a BACnetTimeStamp from
                    // the ASN buffer, so context tag 0, tag 1 or anything else all take the same
                    // path.
                    for (int i =0; i < 3; ++i) {
                        BACnetTimeStamp ts;
                        if (pkt.isContext(0)) {
                            ts = new BACnetTimeStamp(-1, true);
                            ts.decodeProperty(pkt.getAsnBuffer());
                        }
                        else if (pkt.isContext(1)) {
                            ts = new BACnetTimeStamp(-1, true);
                            ts.decodeProperty(pkt.getAsnBuffer());
                        }
                        else {
                            ts = new BACnetTimeStamp(-1, true);
                            ts.decodeProperty(pkt.getAsnBuffer());
                        }
                        items.add(ts);
                    }
                    getEventTimeStamps().setItems(items);
                }
                break;

                case 0: {
                    // Each decoded byte becomes one flag, nonzero meaning true: bytes {1,0,1} give
                    // {true,false,true}. Fewer than three bytes leave the remaining flags false,
                    // and more than three raise ArrayIndexOutOfBoundsException on the three-slot
                    // array.
                    byte[] bits = pkt.decodeBitString(-1);
                    boolean[] bools = new boolean[3];
                    int i=0;
                    for (byte b : bits)
                        bools[i++] =(b != 0);
                    getAckedTransitions().setValue(bools);
                }
                break;

                default:
                    // Any other property id falls back to the superclass restore, which receives
                    // the same packet after the failed decode.
                    super.decodePropertyRestore(pkt, pid);
            }
        }
    }

    /**
     * Ids 75 through 486 in the first group of getters are not registered by addAllProperties
     * here; each cast assumes the stored encodable has that type.
     */
    public BACnetObjId getObjectIdentifier() { return (BACnetObjId) getEncodableProperty(75); }

    public BACnetCharStr getObjectName() { return (BACnetCharStr) getEncodableProperty(77); }
    public BACnetCharStr getDescription() { return (BACnetCharStr) getEncodableProperty(28); }
    public BACnetCharStr getProfileName() { return (BACnetCharStr) getEncodableProperty(168); }
    public BACnetCharStr getProfileLocation() { return (BACnetCharStr) getEncodableProperty(485); }
    public BACnetArray getPropertyList() { return (BACnetArray) getEncodableProperty(371); }
    public BACnetArray getTags() { return (BACnetArray) getEncodableProperty(486); }
    public BACnetEnum getEventType() { return (BACnetEnum) getEncodableProperty(37); }
    public BACnetEnum getNotifyType() { return (BACnetEnum) getEncodableProperty(72); }
    public BACnetEventParameter getEventParameters() { return (BACnetEventParameter) getEncodableProperty(83); }
    /**
     * reinit takes the object id from this reference to find the monitored object on the server.
     */
    public BACnetDeviceObjectPropertyReference getObjectPropertyReference() { return (BACnetDeviceObjectPropertyReference) getEncodableProperty(78); }
    public BACnetEnum getEventState() { return (BACnetEnum) getEncodableProperty(36); }
    public BACnetBoolSet getEventEnable() { return (BACnetBoolSet) getEncodableProperty(35); }
    public BACnetBoolSet getAckedTransitions() { return (BACnetBoolSet) getEncodableProperty(0); }
    public BACnetUnsigned getNotificationClass() { return (BACnetUnsigned) getEncodableProperty(17); }
    public BACnetArray getEventTimeStamps() { return (BACnetArray) getEncodableProperty(130); }
    public BACnetArray getEventMessageTexts() { return (BACnetArray) getEncodableProperty(351); }
    public BACnetArray getEventMessageTextsConfig() { return (BACnetArray) getEncodableProperty(352); }
    public BACnetBoolean getEventDetectionEnable() { return (BACnetBoolean) getEncodableProperty(353); }
    public BACnetSequence getEventAlgorithmInhibitRef() { return (BACnetSequence) getEncodableProperty(355); }
    public BACnetBoolean getEventAlgorithmInhibit() { return (BACnetBoolean) getEncodableProperty(354); }
    public BACnetUnsigned getTimeDelayNormal() { return (BACnetUnsigned) getEncodableProperty(356); }
    public BACnetStatusFlags getStatusFlags() { return (BACnetStatusFlags) getEncodableProperty(111); }
    public BACnetEnum getReliability() { return (BACnetEnum) getEncodableProperty(103); }
    public BACnetBoolean getReliabilityEvaluationInhibit() { return (BACnetBoolean) getEncodableProperty(357); }
    public BACnetEnum getFaultType() { return (BACnetEnum) getEncodableProperty(359); }
    public BACnetFaultParameter getFaultParameters() { return (BACnetFaultParameter) getEncodableProperty(358); }
}
