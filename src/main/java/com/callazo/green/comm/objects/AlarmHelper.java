package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAnyType;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetEventParameter;
import com.callazo.green.comm.objects.structures.BACnetNotificationParameters;
import com.callazo.green.comm.objects.structures.BACnetPropertyStates;
import com.callazo.green.comm.objects.structures.BACnetPropertyValue;
import com.callazo.green.comm.objects.structures.BACnetTimeStamp;
import com.callazo.green.comm.objects.structures.EventStateValues;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.comm.objects.structures.NotifyTypeValues;
import com.callazo.green.comm.objects.structures.notification.Notification;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.TimedEvent;

import java.util.Date;

/**
 * //TODO provide appropriate debug statements
 * //TODO properly handle state transitions (alarm to fault and fault to alarm)
 * Abstract class to handle generation of alarm notifications
 */

public abstract class AlarmHelper implements IObjectChangeListener
{
    /**
     * The following are used to access and maintain the current state
     * of the alarm.  The MonitoredObject and changes to which are notified
     * to subclasses of this class by way of calling onCHange()
     */
    
    private boolean[] status_flags = {false,false,false,false};
    /**
     * Delay, in whatever unit TimedEvent.schedule takes, before the pending value is re-evaluated;
     * onChange reschedules with getTimeDelay(), which subclasses may override.
     */
    private int time_delay = 0;
    private int reliability = 0;
    private NotifyTypeValues notify_type = NotifyTypeValues.ALARM;
    /**
     * One flag per transition, indexed the same way as getStateEnum(): 0 to-offnormal, 1 to-fault,
     * 2 to-normal. A transition is stamped but sends nothing while its flag is false.
     */
    private boolean[] event_enable = {false,false,false};
    /**
     * Indexed like event_enable. This class never clears these flags; they are only encoded and
     * restored.
     */
    private boolean[] acked_transitions = {true,true,true};
    private int notification_class = 1;
    /**
     * One time stamp per transition, indexed by getStateEnum(). Each one is refreshed when the
     * state changes, even if that transition is disabled.
     */
    private BACnetTimeStamp[] event_time_stamps = {new BACnetTimeStamp(),new BACnetTimeStamp(),new BACnetTimeStamp()};
    /**
     * One text per transition, indexed by getStateEnum(). Encoding and restoring always handle
     * exactly three entries.
     */
    private String[] event_message_texts = {"a1","a2","a3"};
    private EventStateValues event_state = EventStateValues.NORMAL;
    /**
     * Holds the state from before the most recent change. It is only updated when a notification
     * path sees a different state.
     */
    private EventStateValues old_state = event_state;
    
    /**
     * Can be replaced after construction through EEAlarmHelper.setMonitoredObject. Listener
     * registration only happens when the object implements IChangeListenerProvider.
     */
    IBACnetObject monitoredObject= null;
    /**
     * Looked up from notification_class in reinit. While it is null, no notification is generated
     * and TimeDelayEvent.run returns early.
     */
    NotificationClassObject ncObject = null;

    /**
     * Stays null until start() runs, and reinit() does nothing until then. Property writes that
     * happen before start therefore do not resolve ncObject.
     */
    BACnetServer server = null;
    BACnetClientHelper helper = null;
    
    /**
     * Constructor
     * @param monitored_object
     */
    public AlarmHelper(IBACnetObject monitored_object)
    {
        this.monitoredObject = monitored_object;
    }

    /**
     * Auxiliary variables used to facilitate implementation
     */
    private int[] optionalIntrinsicPropidArray = {
            113,17,7,39,35,0,72,130,351 ,103
    };

    
    /**
     * Required accessor for status_flag
     */
    public boolean[] getStatusFlags()
    {
        // Returns the live array, so callers see later updates and can also change it.
        return status_flags;
    }
    /**
     * A required method designed to list the required properties for the
     * computation of the event
     */
    public int[] getRequiredPropids()
    {
        // An empty list means no property is required to compute the event. Subclasses override
        // this.
        int mylist[] = {};
        return mylist;
    }

    /**
     * All optional propids should be listed in this method to ensure proper reinitialization on
     * startup
     */
    public int[] getOptionalPropids()
    {
        // Returns the shared array itself, so callers must not modify it.
        return optionalIntrinsicPropidArray;
    }
    
    /**
     * encode shared properties across the classes
     * @param p - packet for handling encoding
     * @param propid - property id
     * @param index - index of array
     * @return true if encoded otherwise false
     * @throws CommException
     */
    public boolean encodeProperty(BACnetPacket p,int propid,int index) throws CommException
    {
                
        switch (propid) {
            case BACnet.PROPID_EVENT_STATE: // event state
                // The enum ordinal is sent as the value, so the declaration order of
                // EventStateValues must match the protocol numbering.
                p.encodeEnumerated(-1, event_state.ordinal());
                break;
            case 0: // acked transitions
                // Array index -1 is passed throughout. This index is handed to the packet encoders
                // and is not the caller's index.
                p.getAsnBuffer().encodeBitString(-1, acked_transitions);
                break;
            case BACnet.PROPID_NOTIFICATION_CLASS: // notification class
                p.encodeUnsigned(-1, notification_class);
                break;
            case BACnet.PROPID_EVENT_ENABLE: // event enable
                p.getAsnBuffer().encodeBitString(-1, event_enable);
                break;
            case BACnet.PROPID_STATUS_FLAGS: // status flags
                p.getAsnBuffer().encodeBitString(-1, getStatusFlags());
                break;
            case BACnet.PROPID_TIME_DELAY: // time delay
                p.encodeUnsigned(-1, time_delay);
                break;
            case BACnet.PROPID_NOTIFY_TYPE: // notify type
                p.encodeEnumerated(-1, notify_type.ordinal());
                break;
            
            // This case returns directly instead of using break, but the result is the same true.
            case BACnet.PROPID_RELIABILITY: // reliability
            	p.encodeEnumerated(-1, reliability);
            	return true;
            	
            case BACnet.PROPID_EVENT_MESSAGE_TEXTS: // event message texts
                // Array index convention: 0 returns the length, which is always 3; -1 returns the
                // whole array; 1..3 returns a single 1-based element. Any other index encodes
                // nothing but still reports true.
                if (index == 0)
                    p.encodeUnsigned(-1, 3);
                else if (index == -1) {
                    p.encodeCharacterString(-1, event_message_texts[0],(byte)0); 
                    p.encodeCharacterString(-1, event_message_texts[1],(byte)0);
                    p.encodeCharacterString(-1, event_message_texts[2],(byte)0);  
                } else if (index < 4 && index > 0)
                    p.encodeCharacterString(-1, event_message_texts[index - 1],(byte)0);
                
                return true;
            case BACnet.PROPID_EVENT_TIME_STAMPS: // event time stamps
                // Uses the same index convention as the message texts. For example, index 2
                // encodes event_time_stamps[1], the to-fault stamp.
                if (index == 0)
                    p.encodeUnsigned(-1, 3);
                else if (index == -1) {
                    event_time_stamps[0].encodeProperty(p.getAsnBuffer());
                    event_time_stamps[1].encodeProperty(p.getAsnBuffer());
                    event_time_stamps[2].encodeProperty(p.getAsnBuffer());
                } else if (index < 4 && index > 0)
                    event_time_stamps[index - 1].encodeProperty(p.getAsnBuffer());
                return true;
            // Returning false lets the subclass or caller encode the property instead.
            default:
                return false;
        }
    return true;
    }
    
    /**
     * decodes the BACnetPacket for the properties shared amongst the alarm objects 
     * @param p - packet for handling decoding
     * @param propid - property id
     * @param index - index of array
     * @param priority - write priority
     * @return true if decoded otherwise false
     * @throws CommException
     */    
    public boolean decodeProperty(BACnetPacket p,int propid,int index, int priority) throws CommException
    {
        switch (propid)
        {
        case BACnet.PROPID_NOTIFICATION_CLASS: // notification class
            // The value is assigned before reinit() runs, so the notification class lookup uses
            // the new number.
            notification_class = p.decodeUnsigned(-1);
            // we only do this after the property is set to ensure that the ncobject points to the correct one
            reinit(); 
            break;
        case BACnet.PROPID_TIME_DELAY: // time delay
            time_delay = p.decodeUnsigned(-1);
            break;
        case BACnet.PROPID_NOTIFY_TYPE: // notify type
            int nval = p.decodeEnumerated(-1);
            NotifyTypeValues[] notifyTypes = NotifyTypeValues.values();
            // Values outside the range are ignored without error and keep the previous notify
            // type.
            if (nval >= 0 && nval < notifyTypes.length)
                notify_type = notifyTypes[nval];
            break;
        case BACnet.PROPID_EVENT_ENABLE: // event enable
            // This replaces the array with whatever length was decoded. A bit string with fewer
            // than 3 bits will make event_enable[getStateEnum()] throw later.
            event_enable = p.getAsnBuffer().decodeBitStringAsBoolArray(-1);
            // we only do this after the property is set to ensure that the ncobject points to the correct one
            reinit(); 
            break;
        // Properties such as event state, acked transitions and reliability can be read here but
        // not written.
        default:
            // we did not handle it here so follow the default approach as this may be used for others...
            return false;
        }
        
        return true;
    }

    /**
     * We need to unregister ourselves from any events we sign up for
     */
    public void uninit() {
        // The instanceof test is already false for null, so the null check is redundant but
        // harmless.
        if(monitoredObject != null && monitoredObject instanceof IChangeListenerProvider)
            ((IChangeListenerProvider)monitoredObject).unregisterListener(this);
    }

    /**
     * initialize ourselves to listen to the appropriate event changes to the object we are
     * monitoring...
     */
    public void reinit() {
        if (server == null)
            return ;
        
        // Unregistering first keeps repeated reinit() calls from registering this listener more
        // than once.
        uninit();
        // object type 15 is the notification class object
        ncObject = (NotificationClassObject)server.getObject(BACnet.makeObjid(BACnet.OBJTYPE_NOTIFICATION_CLASS, notification_class));  
        if(monitoredObject != null && monitoredObject instanceof IChangeListenerProvider)
            ((IChangeListenerProvider)monitoredObject).registerListener(this);
    }
    
    /**
     * Must run before any notification can be sent. helper is used by generateNotificationPackets.
     */
    public  void start(BACnetServer server) {
        this.server = server;
        helper = server.getHelper();
        this.reinit();
    }

    public void stop() {
        // Cancels only a pending time-delay evaluation. Listener registration is left as it is,
        // and uninit() removes it.
        tde.unschedule();
    }

    /**
     * returns the transition index for the current event state
     * (0 = to-offnormal, 1 = to-fault, 2 = to-normal)
     * @return index of the transition
     */
    private int getStateEnum()
    {
        // Every state other than NORMAL and FAULT counts as off-normal and maps to index 0.
        if (event_state == EventStateValues.NORMAL)
            return 2;
        else if (event_state == EventStateValues.FAULT)
            return 1;
        else
            return 0;
    }
    
    /**
     * Generate the notification packets for delivery to the appropriate clients
     * @param nc - the notification class for which to build notificaitons
     * @param notification - the notification to send for the given notification class
     * @throws CommException
     */
    private void generateNotificationPackets( NotificationClassObject nc,Notification notification) throws CommException
    {
            BACnetNotificationParameters np = new BACnetNotificationParameters(notification);
            // The source id comes from the virtual getSourceObjectIdentifier, so for an event
            // enrollment it is the enrollment object and not the monitored one.
            helper.eventNotification(nc, getSourceObjectIdentifier(), this, np);
    }

    
    /**
     * methods for enabling subclasses to alter behavior of code herein
     */

    public abstract int getMonitoredDataType();
    /**
     * @return returns the event type of this event
     */
    public abstract EventTypeValues getEventType();
    
    /**
     * @return returns the NotifyType value
     */
    public NotifyTypeValues getNotifyType() { return notify_type; }

    /**
     * @return the notification class for this alarm helper
     */
    public int getNotificationClass() { return notification_class; }
    
    /** 
     * @return the time stamp of the transition into the current event state
     */
    public BACnetTimeStamp getEventTimeStamp() { return event_time_stamps[getStateEnum()]; }
    
    /**
     * @return the message that should be sent upon triggering alarm
     */
    public String getMessageText() { return event_message_texts[getStateEnum()]; }
    
    /**
     * @return current event state
     */
    public EventStateValues getEventState() { return event_state; }
    
    /**
     * @param nc - associated notification class for this alarm
     * @return the priority
     */
    public int getPriority(NotificationClassObject nc) { return nc.getPriority(getStateEnum()); }
        
    /**
     * @param nc - passed in for informational purposes
     * @return the ack required flag
     */
    public boolean getAckRequired(NotificationClassObject nc) { return nc.getAckRequred(getStateEnum()); }

    
    /**
     * The state in effect before the last transition that was detected.
     */
    public EventStateValues getOldState() {
        return old_state;
    }

    /**
     * @return returns the source object identifier
     */
    public int getSourceObjectIdentifier() {return this.monitoredObject == null? -1 : this.monitoredObject.getObjid(); }
    
    /**
     * @return the property id that is to be responded to (present value)
     */
    public int getPropertyId() { return BACnet.PROPID_PRESENT_VALUE; }
    
    /**
     * @return the time delay for this event  
     */
    public int getTimeDelay() { return time_delay; }

    /**
     * @return the reliability of the alarm 
     */
    public int getReliability() { return reliability; }

    
    /** 
     * The following are used by the subclasses to update state 
     */
    void setTimeDelay(int delay) { time_delay = delay; }
    /**
     * This is a raw reliability enumeration value. updateReliability overwrites it on every fault
     * evaluation.
     */
    void setReliability(int value) {  reliability = value; }
    void setEventState(EventStateValues state) {  event_state = state; }
    
    /**
     * * Decodes the properties that this alarm helper decode
     * * FIXME: test to ensure that this code integrates correctly with the rest of the code and make sure we are accounting for things properly
     * * The MonitoredAlarmHelper must handle this by restoring values of properties that belong to it
     * @param pkt
     * @param pid
     * @return true if decoded otherwise false
     * @throws CommException
     */
    public boolean decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException
    {
        switch (pid)
        {
        case 0: // acked transitions
            // The decoded array replaces the three-element default, so its length follows the
            // stored bit string.
            acked_transitions = pkt.getAsnBuffer().decodeBitStringAsBoolArray(-1);
            break;
        case BACnet.PROPID_EVENT_TIME_STAMPS: // event time stamps
            // The restore reads all three stamps in the same order in which the -1 index encode
            // writes them.
            event_time_stamps[0].decodeProperty(pkt.getAsnBuffer());
            event_time_stamps[1].decodeProperty(pkt.getAsnBuffer());
            event_time_stamps[2].decodeProperty(pkt.getAsnBuffer());
            break;
        case BACnet.PROPID_EVENT_STATE: // event state
            int val = pkt.decodeEnumerated(-1);
            EventStateValues[] eventStates = EventStateValues.values();
            // A stored value that is out of range keeps the current state.
            if (val >= 0 && val < eventStates.length)
                event_state = eventStates[val];
            break;
        case BACnet.PROPID_EVENT_MESSAGE_TEXTS: // event message texts
            // we are not trying to read a specific length of data... but dill't think it would be that badly of a hazard...
            event_message_texts[0] = pkt.decodeCharacterString(-1);
            event_message_texts[1] = pkt.decodeCharacterString(-1);
            event_message_texts[2] = pkt.decodeCharacterString(-1);
            break;
        default:
            // if I do not handle it return false so that the sub class can try to handle it
            return false;
        }
        
        return true;
    }
    
    /**
     * builds the event parameters from the representative alarm class
     * 
     * @return returns an object that represents the alarm definition
     */
    public abstract BACnetEventParameter buildEventParameters();
    
    /**
     * generate the property states representative of the event state
     * @param value - the value to convert to the notification state value
     * @return the property states value for the notification
     */
    public abstract BACnetPropertyStates generateBACnetPropertyStateForNotification(Encodable value);
    
    /**
     * * This method generates the encodable value that is passed to the
     * BACnetEventParameter given this value.  It is abstract to ensure that
     * each alarm helper understands how the value should be encoded...
     * 
     * * NOTE: This method is necessary as the BACnetEventParameter does not know how
     * to handle generating this information.  
     * 
     * @param value The value to convert to the encodable type
     * @return the encodable version of the specified value
     */
    public abstract Encodable generateEncodableValue(Object value);
    

    /**
     * To facilitate the time delay we have this event that is scheduled
     * to be evaluated every time the value has changed.
     */
    private class TimeDelayEvent extends TimedEvent
    {
        /**
         * The value and flags come from the last onChange. run() evaluates them when the delay
         * expires.
         */
        Object value = null;
        boolean[] status_flags = null;
        
        public String getName() { 
            return "TimeDelay Event";
        }
        
        public void setValue(Object val, boolean[] sf)
        {
            value = val;
            status_flags = sf;
        }
        
        public void run()
        {
          synchronized (AlarmHelper.this) {
            try {
                // Without ncObject, which is resolved by reinit after start(), no notification
                // could be routed, so evaluation is skipped completely.
                if (monitoredObject == null || ncObject == null)
                {
                    System.out.println("Object not configured correctly to generate an event.");
                    return ;
                }
                
                // send the notification we should have...
                evaluateEventAndSend(value);
            }
            catch (CommException ex) {
                System.out.println("Alarm Notification Generation failed. " + ex.getMessage());
                ex.printStackTrace();
            }
          }
        }
    }
    
    /**
     * Updates the status flags
     * @param status_flags - the status flags
     * @param evs - the current event state
     */
    private void updateStatusFlags(boolean[] status_flags, EventStateValues evs)
    {
        // index 0 is in-alarm, index 1 is fault
        if (evs == EventStateValues.NORMAL)
        {
            // NORMAL clears both in-alarm and fault. Index 2 (overridden) and index 3
            // (out-of-service) are left untouched here.
            status_flags[0] = false;
            status_flags[1] = false;
        }
        else if (evs == EventStateValues.FAULT)
        {
            // FAULT sets in-alarm as well as fault.
            status_flags[0] = true;
            status_flags[1] = true;
        }
        else
        {
            status_flags[0] = true;
            status_flags[1] = false;
        }
    }

    /**
     * generate notification if all conditions allow for it
     * @param ep
     * @param evs
     * @param encodableValue
     * @throws CommException 
     */
    private void generateNotificationIfNecessary(BACnetEventParameter ep, EventStateValues evs,
            Encodable encodableValue) throws CommException
    {
        if (this.ncObject == null)
            return;
        
        // A notification can only happen on an actual state change. Re-evaluating to the same
        // state does nothing.
        if(evs != event_state)
        {
            old_state = event_state;
            event_state = evs;
            // event_state is assigned before this line, so the index selects the stamp of the
            // transition just entered. For example, going to NORMAL stamps index 2.
            event_time_stamps[getStateEnum()].setDateTime(new Date());
            if(event_enable[getStateEnum()])
            {
                // generate BACnetPropertyStates if necessary
                if(ep.getEventType() == EventTypeValues.CHANGE_OF_STATE)
                {
                    // For change-of-state events the notification carries a property-states value
                    // instead of the raw encodable value.
                    encodableValue = generateBACnetPropertyStateForNotification(encodableValue);
                }
                
                // build the notification
                Notification notification = Notification.create(getEventType(), ep, encodableValue, status_flags);

                // send a notification for each client that is allowed to receive it
                generateNotificationPackets(this.ncObject, notification);
                System.out.println("Generated notifications to send the alarm for: " + BACnet.intToString(this.monitoredObject.getObjid()));
            }
        }
    }
    
    /**
     * generate notification if all conditions allow for it
     * 
     * TODO: figure out how we should really handle this for the fault conditions
     * 
     * @param evs
     * @param reliability
     * @param propertyValue
     * @param encodableValue
     * @throws CommException 
     */
    private void generateFaultNotificationIfNecessary(EventStateValues evs, 
            BACnetEnum reliability, BACnetPropertyValue propertyValue, Encodable encodableValue) throws CommException
    {
        if (this.ncObject == null)
            return;
        
        // Same change-detection rule as generateNotificationIfNecessary, but the notification is a
        // fault notification.
        if(evs != event_state)
        {
            old_state = event_state;
            event_state = evs;
            event_time_stamps[getStateEnum()].setDateTime(new Date());
            if(event_enable[getStateEnum()])
            {
                // build the notification
                Notification notification = Notification.createFault(propertyValue, reliability, status_flags);

                // send a notification for each client that is allowed to receive it
                generateNotificationPackets(this.ncObject, notification);
                System.out.println("Generated fault notification to send the alarm for: " + BACnet.intToString(this.monitoredObject.getObjid()));
            }
        }
    }
    
    /**
     * Evaluates the event if the object is in fault as well
     * @param value
     * @param currentState
     * @return the evaluated event state
     * @throws CommException
     */
    private EventStateValues evaluateFaultAndSend(Object value, EventStateValues currentState) throws CommException
    {
        BACnetEventParameter ep = buildEventParameters();
        Encodable encodableValue = generateEncodableValue(value);
        // The fault check runs against the state passed in, which is the state from when onChange
        // started its thread.
        EventStateValues newes = ep.evaluateFault(encodableValue, currentState);
        
        // update the appropriate reliability value
        updateReliability(newes);
        
        // update the status flags appropriately
        updateStatusFlags(status_flags, newes);
        
        BACnetEnum reliabilityEnum = new BACnetEnum(-1, false);
        reliabilityEnum.setValue(reliability);
        
        BACnetPropertyValue propertyValue = new BACnetPropertyValue(-1, false);
        propertyValue.setPropertyId(BACnet.PROPID_PRESENT_VALUE);
        // This cast requires the value to be an Integer and throws ClassCastException otherwise.
        // The value is sent as an any-type, using the string form together with the type 2 that is
        // passed in.
        propertyValue.setPropertyValue(new BACnetAnyType(((Integer)value).toString(), 2));
        
        // If the result is neither FAULT nor a recovery from FAULT, nothing is evaluated here. The
        // off-normal check then waits for the time-delay event.
        if(newes == EventStateValues.FAULT)
        {
            generateFaultNotificationIfNecessary(newes, reliabilityEnum, propertyValue, encodableValue);
        }
        else if(currentState == EventStateValues.FAULT)
        {
            // we must have come out of a fault and be running in offnormal
            newes = evaluateEventAndSend(value);
        }
        
        return newes;
    }
    
    /**
     * Method that actually evaluates the event and if the parameters
     * are met then notifications will be generated and sent to the client...
     */
    private EventStateValues evaluateEventAndSend(Object value) throws CommException
    {
        BACnetEventParameter ep = buildEventParameters();
        Encodable encodableValue = generateEncodableValue(value);
        // The state passed in is the current event_state, so an event parameter can decide
        // transitions based on the present state.
        EventStateValues evs = evaluate(ep, encodableValue, event_state);
      
        // update the status flags appropriately
        updateStatusFlags(status_flags, evs);
        
        // generate the notifications if necessary
        generateNotificationIfNecessary(ep, evs, encodableValue);
        
        return evs;
    }
    
    private void updateReliability(EventStateValues evs)
    {
        if (evs == EventStateValues.FAULT)
            reliability = 9;
        else
            reliability = 0;
    }
    
    /**
     * provides the ability to evaluate the value against the eventparameters and return the current
     * event state
     * @param value - the value to evaluate
     * @param es - the currently known event state
     * @return the evaluated event state
     */
    private EventStateValues evaluate(BACnetEventParameter ep, Encodable value, EventStateValues es)
    {
        // Without event parameters the state stays the same, so no notification is produced.
        if(ep != null)
            return ep.evaluate(value,es);
        else 
            return es;
    }
    
    /**
     * A single instance for each helper. Every change unschedules it and overwrites its value, so
     * only the latest value is evaluated after the delay.
     */
    private TimeDelayEvent tde = new TimeDelayEvent();

    /**
     * Counts monitored value changes so that only the latest change reschedules the time delay.
     */
    private long changeCount = 0;

    /**
     * Whenever the monitored property of the object we are listening to changes we 
     * 1) unschedule our time delay
     * 2) merge in the status flags of the monitored object
     * 3) on a separate thread
     *    a) evaluate the event (including fault)
     *    b) send any necessary notifications (handled inside evaluate)
     *    c) reschedule our time delay unless in fault
     */
    @Override
    public void onChange(final IBACnetObject bacnetObject, int propid, final Object value, boolean[] sf)
    {
       if(monitoredObject != null) {
            // Changes to other properties of the monitored object are ignored.
            if(propid == getPropertyId() )
            {
                // unschedule any time delay that may exist
                tde.unschedule();
                
                // only the overridden and out-of-service flags are taken from the monitored object
                    mergeStatusFlags(sf);

                // Each change starts a new thread, and these threads evaluate one at a time while
                // holding this helper's lock.
                final long seq;
                synchronized (this) { seq = ++changeCount; }
                new Thread(() -> {
                  synchronized (this) {
                    try {
                        evaluateFaultAndSend(value, event_state);
                    }
                    catch (CommException ex)
                    {
                        System.out.println("Alarm Notification Generation failed. " + ex.getMessage());
                        ex.printStackTrace();
                    }

                    // Reads event_state after evaluation. In fault no delayed re-evaluation is
                    // scheduled.
                    if(event_state != EventStateValues.FAULT && seq == changeCount)
                    {
                        // upon evaluation we should reschedule with any necessary values...
                        tde.setValue(value, status_flags);
                        tde.schedule(this.getTimeDelay());
                    }
                  }
                }).start();
                }
            }
        }


    private void mergeStatusFlags(boolean[] sf) {
        if (sf != null) {
            // index 2 is overridden, index 3 is out-of-service
            status_flags[2] = sf[2];
            status_flags[3] = sf[3];
        }
    }

    public BACnetServer getServer() {
        return server;
    }

    public String tsProperty(int propid, int index) {

        switch (propid)
        {
            case BACnet.PROPID_TIME_DELAY:   return ""+getTimeDelay(); 
            case BACnet.PROPID_NOTIFICATION_CLASS:    return ""+notification_class; 
            case BACnet.PROPID_EVENT_STATE:    return BACnetDebug.tsEventState(event_state.ordinal());
            case BACnet.PROPID_NOTIFY_TYPE:    return notify_type.toString();
            // Arrays do not override toString, so this gives an identity string and not the flag
            // values. The same applies to status flags.
            case BACnet.PROPID_EVENT_ENABLE:    return event_enable.toString();
            case BACnet.PROPID_STATUS_FLAGS:   return ""+getStatusFlags();
            case BACnet.PROPID_RELIABILITY:   return ""+reliability;

        }
        return "";
    }
}
