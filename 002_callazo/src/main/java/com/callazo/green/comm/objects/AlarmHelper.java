/*
 * Tracks alarm and event configuration for one monitored object and turns its reported value
 * changes into event notifications. start stores the server and its client helper, then calls
 * reinit, which finds the notification class object and registers this instance as a change
 * listener on the monitored object. Each onChange for propid 85 arms the TimeDelayEvent with the
 * new value. When it runs, it builds event parameters, evaluates the next event state and, on a
 * transition enabled in event_enable, sends a notification through the helper. encodeProperty,
 * decodeProperty and decodePropertyRestore read, write and restore the alarm properties by numeric
 * propid, while subclasses supply the data type, event type and event parameters.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetEventParameter;
import com.callazo.green.comm.objects.structures.BACnetNotificationParameters;
import com.callazo.green.comm.objects.structures.BACnetTimeStamp;
import com.callazo.green.comm.objects.structures.EventStateValues;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.comm.objects.structures.NotifyTypeValues;
import com.callazo.green.comm.objects.structures.notification.Notification;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.TimedEvent;

import java.util.Arrays;
import java.util.Date;

/* 
 * This class is used by other objects to monitor data for alarms
 */
public abstract class AlarmHelper implements IObjectChangeListener
{
    /**
     * Four flags shared with the TimeDelayEvent: index 0 is derived from the event state in
     * updateStatusFlags, indexes 2 and 3 are copied from the monitored object in onChange, and
     * index 1 is not written in this class.
     */
    private boolean[] status_flags = { false,false,false,false };
    private int time_delay = 0;
    private BACnetEventParameter ep = null;

    private NotifyTypeValues notify_type = NotifyTypeValues.ALARM;
    private EventTypeValues event_type = EventTypeValues.CHANGE_OF_STATE;
    /**
     * event_enable, acked_transitions, event_time_stamps and event_message_texts are all indexed
     * by getStateEnum: slot 0 for a transition to any state other than normal or fault, 1 for
     * fault, 2 for normal.
     */
    private boolean[] event_enable = { false,false,false };
    private boolean[] acked_transitions = { true, true, true }; // to-offnormal, to-fault, to-normal
    private int notification_class = 1;
    private BACnetTimeStamp[] event_time_stamps = { new BACnetTimeStamp(), new BACnetTimeStamp(), new BACnetTimeStamp() };
    private String[] event_message_texts = { "a1", "a2", "a3" };
    private EventStateValues event_state = EventStateValues.NORMAL;
    /**
     * Holds the state before the most recent transition; run copies event_state here just before
     * replacing it.
     */
    private EventStateValues old_state = event_state;

    /**
     * Set only by the constructor and may be null, in which case onChange ignores every change and
     * getSourceObjectIdentifier returns -1.
     */
    IBACnetObject monitoredObject = null;
    /**
     * ncObject, server and helper stay null until start; reinit fills ncObject, and run refuses to
     * send while it is null.
     */
    NotificationClassObject ncObject = null;
    BACnetServer server = null;
    BACnetClientHelper helper = null;

    public AlarmHelper(IBACnetObject o)
    {
        monitoredObject = o;
    }

    /**
     * Propids reported by getOptionalPropids; encodeProperty has a case for all of them except 7
     * and 39, which reach its default and return false.
     */
    private int[] optionalIntrinsicPropidArray = {113,
                                                  17,
                                                  7,
                                                  39,
                                                  35,
                                                  0,
                                                  72,
                                                  130,
                                                  351
                                                  };

    /**
     * Returns the live array rather than a copy, so what a caller reads changes as onChange and
     * run update the flags.
     */
    public boolean[] getStatusFlags()
    {
        return status_flags;
    }

    public int[] getRequiredPropids()
    {
        int [] mylist = new int[0];
        return mylist;
    }

    public int[] getOptionalPropids()
    {
        return optionalIntrinsicPropidArray;
    }

    /**
     * Writes one property value into the packet and returns true, or returns false for any other
     * propid without writing anything.
     */
    public boolean encodeProperty(BACnetPacket p, int propid, int index) throws CommException
    {
        switch (propid) {
            case 113:
                p.encodeUnsigned(-1, time_delay);
                break;

            case 130:
                // Time stamps and message texts are three-element arrays: index 0 yields the count
                // 3, index -1 every element in slot order, and indexes 1 to 3 the element at
                // index-1, so index 2 encodes the fault slot.
                if (index == 0) {
                    p.encodeUnsigned(-1,3);
                }
                else if (index == -1) {
                    ((BACnetTimeStamp)event_time_stamps[0]).encodeProperty(p.getAsnBuffer());
                    ((BACnetTimeStamp)event_time_stamps[1]).encodeProperty(p.getAsnBuffer());
                    ((BACnetTimeStamp)event_time_stamps[2]).encodeProperty(p.getAsnBuffer());
                }
                else if ((index < 4) && (index > 0)) {
                    ((BACnetTimeStamp)event_time_stamps[index-1]).encodeProperty(p.getAsnBuffer());
                }
                break;

            // Same index handling as for the time stamps, with character strings.
            case 351:
                if (index == 0) {
                    p.encodeUnsigned(-1,3);
                }
                else if (index == -1) {
                    p.encodeCharacterString(-1,event_message_texts[0],(byte)0 );
                    p.encodeCharacterString(-1,event_message_texts[1],(byte)0 );
                    p.encodeCharacterString(-1,event_message_texts[2],(byte)0 );
                }
                else if ((index < 4) && (index > 0)) {
                    p.encodeCharacterString(-1,event_message_texts[index-1],(byte)0 );
                }
                break;

            case 17:
                p.encodeUnsigned(-1, notification_class);
                break;

            case 35:
                p.getAsnBuffer().encodeBitString(-1, event_enable);
                break;

            case 72:
                // Enumerations go out as the Java enum ordinal, so the declaration order of
                // NotifyTypeValues and EventStateValues must match the wire values.
                p.encodeEnumerated(-1, notify_type.ordinal());
                break;

            case 0:
                p.getAsnBuffer().encodeBitString(-1, acked_transitions);
                break;

            case 36:
                p.encodeEnumerated(-1, event_state.ordinal());
                break;

            case 111:
                p.getAsnBuffer().encodeBitString(-1, getStatusFlags());
                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * Applies a written value for the four writable alarm propids and returns false for the rest;
     * index and priority are not used here.
     */
    public boolean decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException
    {
        switch (propid) {
            case 113:
                time_delay = p.decodeUnsigned(-1);
                break;

            case 17:
                notification_class = p.decodeUnsigned(-1);
                // A new class number means a different notification class object, so reinit looks
                // it up again.
                reinit();
                break;

            case 35:
                boolean[] enable = p.getAsnBuffer().decodeBitStringAsBoolArray(-1); // { to-offnormal, to-fault, to-normal}
                // A null result is treated as an empty bit string, which the padding below turns
                // into all false.
                if (enable == null) {
                    enable = new boolean[0];
                }
                // Shorter bit strings are padded with false to three entries so run can index
                // event_enable by getStateEnum; for example a decoded {true} becomes {true, false,
                // false}, while longer ones are kept whole.
                if (enable.length < 3) {
                    enable = Arrays.copyOf(enable, 3);
                }
                event_enable = enable;
                reinit();
                break;

            case 72:
                int nval = p.decodeEnumerated(-1);
                NotifyTypeValues[] notifyTypes = NotifyTypeValues.values();
                // An out-of-range enumeration value leaves notify_type unchanged but still reports
                // success.
                if (nval >= 0 && nval < notifyTypes.length) {
                    notify_type = notifyTypes[nval];
                }
                break;

            default:
                return false;
        }

        return true;
    }

    public void uninit()
    {
        if (monitoredObject != null && monitoredObject instanceof IChangeListenerProvider)
            ((IChangeListenerProvider) monitoredObject).unregisterListener(this);
    }

    /**
     * Does nothing until start has supplied a server. Unregistering before registering again means
     * a repeated reinit, as after a write to propid 17 or 35, starts from no registration.
     */
    public void reinit()
    {
        if (server == null)
            return;

        uninit();

        // Looks up the object with type 15 and instance notification_class and casts it; if the
        // server returns null, run sends no notifications.
        ncObject = (NotificationClassObject)server.getObject(BACnet.makeObjid(15, notification_class));

        if (monitoredObject != null && monitoredObject instanceof IChangeListenerProvider)
            ((IChangeListenerProvider) monitoredObject).registerListener(this);
    }

    /**
     * Must be called before any change can raise an event: it supplies the server used by reinit
     * and the helper used to send.
     */
    public void start(BACnetServer server)
    {
        this.server = server;
        this.helper = server.getHelper();
        reinit();
    }

    /**
     * Cancels a pending time-delay evaluation; the change-listener registration stays in place.
     */
    public void stop()
    {
        tde.unschedule();
    }

    /**
     * Maps event_state to the slot used by the per-transition arrays and by the notification class
     * priority and ack lookups: NORMAL gives 2, FAULT gives 1, any other state 0.
     */
    private int getStateEnum()
    {
        if (event_state == EventStateValues.NORMAL)
            return 2;
        else if (event_state == EventStateValues.FAULT)
            return 1;
        else
            return 0;
    }

    /**
     * Wraps the notification in parameters and hands it to the client helper with this object's
     * source id; helper is null until start.
     */
    private void generateNotificationPackets(NotificationClassObject nc, Notification notification) throws CommException
    {
        BACnetNotificationParameters np = new BACnetNotificationParameters(notification);
        helper.eventNotification(nc, getSourceObjectIdentifier(), this, np);
    }

    abstract public int getMonitoredDataType();

    abstract public EventTypeValues getEventType();

    public NotifyTypeValues getNotifyType()
    {
        return notify_type;
    }

    public int getNotificationClass()
    {
        return notification_class;
    }

    /**
     * Returns the stamp of the transition into the current state, for example the fault slot while
     * event_state is FAULT.
     */
    public BACnetTimeStamp getEventTimeStamp()
    {
        return event_time_stamps[getStateEnum()];
    }

    public String getMessageText()
    {
        return event_message_texts[getStateEnum()];
    }

    public EventStateValues getEventState()
    {
        return event_state;
    }

    /**
     * The notification class is asked by transition slot, so priority and ack-required below
     * follow the current event state.
     */
    public int getPriority(NotificationClassObject nc)
    {
        return nc.getPriority(getStateEnum());
    }

    public boolean getAckRequired(NotificationClassObject nc)
    {
       return nc.getAckRequred(getStateEnum());
    }

    public EventStateValues getOldState()
    {
        return old_state;
    }

    public int getSourceObjectIdentifier()
    {
        return monitoredObject == null ? -1 : monitoredObject.getObjid();
    }

    /**
     * onChange reacts only to changes of this propid.
     */
    public int getPropertyId()
    {
        return 85;
    }

    public int getTimeDelay()
    {
        return time_delay;
    }

    /**
     * Restores saved state that decodeProperty does not accept as a write; time stamps and texts
     * are read as three consecutive values in slot order.
     */
    public boolean decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException
    {
        switch (pid)
        {
            case 0:
                acked_transitions = pkt.getAsnBuffer().decodeBitStringAsBoolArray(-1);
                break;

            case 36:
                int val = pkt.decodeEnumerated(-1);
                // The decoded value is used directly as an ordinal into EventStateValues.
                event_state = EventStateValues.values()[val];
                break;

            case 130:
                event_time_stamps[0].decodeProperty(pkt.getAsnBuffer());
                event_time_stamps[1].decodeProperty(pkt.getAsnBuffer());
                event_time_stamps[2].decodeProperty(pkt.getAsnBuffer());
                break;

            case 351:
                event_message_texts[0] = pkt.decodeCharacterString(-1);
                event_message_texts[1] = pkt.decodeCharacterString(-1);
                event_message_texts[2] = pkt.decodeCharacterString(-1);
                break;

            default:
                return false;
        }
        return true;
    }

    public abstract BACnetEventParameter buildEventParameters();

    /**
     * Deferred evaluation armed by onChange: it holds the most recent value and the shared
     * status_flags until run fires.
     */
    private class TimeDelayEvent extends TimedEvent
    {
        Object value = null;
        boolean[] status_flags = null;

        public String getName()
        {
            return "TimeDelay Event";
        }

        public void setValue(Object val, boolean sf[])
        {
            value = val;
            status_flags = sf;
        }

        /**
         * Only flag 0 depends on the event state: true for any state other than NORMAL.
         */
        private void updateStatusFlags(boolean[] status_flags, EventStateValues evs)
        {
            if (evs == EventStateValues.NORMAL)
                status_flags[0] = false;
            else
                status_flags[0] = true;
        }

        public void run()
        {
            try {
                // Without a monitored object or a resolved notification class there is no target,
                // so the change is dropped.
                if (monitoredObject == null || ncObject == null) {
                    System.out.println("Object not configured correctly to generate an event.");
                    return;
                }

                // Parameters are rebuilt on every run and stored in the shared ep field before
                // evaluate, which reads that field.
                ep = buildEventParameters();

                Encodable encodableValue = createEncodableFromValue(value);

                EventStateValues evs = evaluate(encodableValue, event_state);
                // Only a change of state does anything. Flags, old_state and event_state are
                // updated first, so the getStateEnum calls below already select the new state's
                // slot.
                if (evs != event_state) {
                    updateStatusFlags(status_flags, evs);
                    old_state = event_state;
                    event_state = evs;

                    event_time_stamps[getStateEnum()].setDateTime(new Date());
                    // A notification is sent only when the transition into the new state is
                    // enabled; the time stamp above is recorded either way.
                    if (event_enable[getStateEnum()] == true) {
                        Notification notification = Notification.create(getEventType(), ep, encodableValue, status_flags);
                        generateNotificationPackets(ncObject, notification);

                        System.out.println("Generated notifications to send the alarm for: " + BACnet.intToString(monitoredObject.getObjid()));
                    }
                }
            }
            catch (CommException ex)
            {
                // A failure is only logged; the state change made above stays in effect.
                System.out.println("Alarm Notification Generation failed. " + ex.getMessage());
                ex.printStackTrace();
            }
        }

        /**
         * An Integer becomes a BACnetEnum when getMonitoredDataType is 0 and a BACnetUnsigned
         * otherwise, a Double or Float a BACnetReal, and a Boolean a BACnetBoolean; any other
         * value is cast as it stands, and null passes through as null.
         */
        private Encodable createEncodableFromValue(Object value) {
            if (value instanceof Integer) {
                // use the BACnet type to determine if it is an enumerated or regular Int
                if (getMonitoredDataType() == 0) {
                    BACnetEnum encodableValue = new BACnetEnum();
                    encodableValue.setValue(((Integer) value).intValue());
                    return encodableValue;
                }
                else {
                    BACnetUnsigned encodableValue = new BACnetUnsigned();
                    encodableValue.setValue(((Integer) value).intValue());
                    return encodableValue;
                }
            }
            else if (value instanceof Double || value instanceof Float) {
                BACnetReal encodableValue = new BACnetReal();
                // Double values are narrowed to float, so for example 0.1 becomes the nearest
                // float, about 0.10000000149.
                encodableValue.setValue(((Number) value).floatValue());
                return encodableValue;
            }
            else if (value instanceof Boolean) {
                BACnetBoolean encodableValue = new BACnetBoolean();
                encodableValue.setValue(((Boolean) value).booleanValue());
                return encodableValue;
            }
            return (Encodable) value;
        }
    }

    /**
     * With no event parameters the current state comes back unchanged, which run treats as no
     * transition.
     */
    private EventStateValues evaluate(Encodable value, EventStateValues es)
    {
        if (ep != null)
            return ep.evaluate(value, es);
        return es;
    }

    /**
     * One instance is reused for every change; onChange overwrites its value each time.
     */
    private TimeDelayEvent tde = new TimeDelayEvent();

    @Override
    public void onChange(IBACnetObject bacnetObject, int propid, Object value, boolean []sf)
    {
        // The pending evaluation is cancelled and re-armed with the newest value, so run evaluates
        // the latest reported value.
        if (monitoredObject != null && propid == getPropertyId()) {
            tde.unschedule();
            // Flags 2 and 3 come from the monitored object; flag 0 is left for run to derive.
            if (sf != null) {
                status_flags[2] = sf[2];
                status_flags[3] = sf[3];
            }
            tde.setValue(value, status_flags);
            tde.schedule(getTimeDelay());
        }
    }

    public BACnetServer getServer()
    {
        return server;
    }

    /**
     * Debug text for selected propids; any other propid gives an empty string.
     */
    public String tsProperty(int propid, int index)
    {
        switch (propid) {
            case 17: return "" + notification_class;
            case 35: return event_enable.toString();
            case 36: return BACnetDebug.tsEventState(event_state.ordinal());
            case 72: return notify_type.toString();
            case 113: return "" + getTimeDelay();
            case 111: return "" + getStatusFlags();
        }
        return "";
    }
}
