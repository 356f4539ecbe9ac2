package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.objects.generated.EventEnrollmentObject;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetInt;
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetEventParameter;
import com.callazo.green.comm.objects.structures.BACnetPropertyStates;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

/**
 * This implementation provides the ability for an event enrollment object to 
 * encapsulate the functionality necessary to generate the associated event...
 */
public class EEAlarmHelper extends AlarmHelper
{
    /**
     * Error traces below are only written when trace.on is true.
     */
    private static final CJTrace trace = new CJTrace(EEAlarmHelper.class);
    
    //TODO: figure out what to do with this as maintaining the mapping
    // with multiple alarm helpers is problematic
    private EventEnrollmentObject ee;
    /**
     * The type-specific helper used to convert values. It is null unless the monitored object is
     * an MSObject.
     */
    private AlarmHelper monitored_ah;
    /**
     * Keeps the object passed to the constructor. setMonitoredObject changes only the base field,
     * so getMonitoredDataType keeps using this one.
     */
    private IBACnetObject mo;
    
    /**
     * Auxiliary variables used to facilitate implementation
     */
    
    private int[] requiredAlarmPropidArray = {
            36,17,35,0,72,130
    };
    
    private int[] optionalAlarmPropidArray = {
            351
    };
    /**
     * Constructor
     * @param monitored_object
     * @param ee
     */
    public EEAlarmHelper(IBACnetObject monitored_object, EventEnrollmentObject ee)
    {
        super(monitored_object);
        this.mo = monitored_object;
        // This runs before this.ee is assigned, so createAlarmHelper must not depend on ee.
        this.monitored_ah = createAlarmHelper(monitored_object);
        this.ee = ee;        
    }
    
    /**
     * * returns an alarm helper capable of handling the alarm definition for
     * this alarm helper
     * @param mo - object monitored by this alarm helper
     * @return the alarm helper for the monitored object, or null if none applies
     */
    private AlarmHelper createAlarmHelper(IBACnetObject mo)
    {
        // Only MSObject has a dedicated helper. Every other monitored type goes through the
        // generic conversions below.
        if(mo instanceof MSObject)
            return new MSAlarmHelper(mo);
        
        return null;
    }
    /**
     * methods for enabling subclasses to alter behavior of code herein
     */

    @Override 
    public int getMonitoredDataType()
    {
        // 1 for an MSObject and 0 for anything else. An Integer value with 0 becomes a BACnetEnum,
        // and with 1 it becomes a BACnetUnsigned.
        if(mo instanceof MSObject)
            return 1;
        else
            return 0;
    }
    /**
     * A required method designed to list the required properties for the
     * computation of the event
     */
    @Override
    public int[] getRequiredPropids()
    {
       return requiredAlarmPropidArray;    
    }
    
    /**
     * Replaces the base optional list entirely. Only property 351 is optional here.
     */
    public int[] getOptionalPropids()
    {
        return this.optionalAlarmPropidArray;
    }

    
    @Override
    public EventTypeValues getEventType()
    {
        // Relies on the enrollment's event type number being the ordinal of EventTypeValues. A
        // number out of range throws ArrayIndexOutOfBoundsException.
        return EventTypeValues.values()[ee.getEventType().getValue()];
    }
    
    /**
     * generate value for encodable type using the monitored alarm helper
     */
    @Override
    public Encodable generateEncodableValue(Object value)
    {
        if(monitored_ah != null)
            return monitored_ah.generateEncodableValue(value);
        // handle gracefully by assuming we are dealing with an integer or real
        else
        {
            // The generic path is used only when monitored_ah is null, which means the object is
            // not an MSObject. The data type is therefore always 0 here and Integers become enums.
            if(value instanceof Integer)
            {
                if (getMonitoredDataType() == 0)
                {
                    BACnetEnum encodableValue = new BACnetEnum();
                    encodableValue.setValue((Integer) value);
                    return encodableValue;
                }
                else
                {
                    BACnetUnsigned encodableValue = new BACnetUnsigned();
                    encodableValue.setValue((Integer)value);
                    return encodableValue;
                }
            }
            else if(value instanceof Double || value instanceof Float)
            {
                // Both Double and Float are narrowed to a float.
                BACnetReal encodableValue = new BACnetReal();
                encodableValue.setValue(((Number)value).floatValue());
                return encodableValue;
            }
            // TODO: should we handle any other types????
            else if(value instanceof Boolean)
            {
                BACnetBoolean encodableValue = new BACnetBoolean();
                encodableValue.setValue((Boolean)value);
                return encodableValue;
            }
        }
        
        // TODO: fix up to handle this in a better fashion... 
        return (Encodable) value;
    }
    
    /**
     * generate the property states representative of the event state
     * @param value - the value to convert to the notification state value
     * @return the property states value for the notification
     */
    public BACnetPropertyStates generateBACnetPropertyStateForNotification(Encodable value)
    {
        if(monitored_ah != null)
            return monitored_ah.generateBACnetPropertyStateForNotification(value);
        else
        {
            // TODO: many types should implement encodable... but we are limiting ourselves to BACnetUnsigned.. need to look into extending this to handle the other types
            // property states choices: 0 boolean, 1 binary, 11 unsigned, 41 integer, 63 multistate
            int choice = 1;
            CJException ex = new CJException("Value type cannot be mapped to BACnetPropertyStates context. Value is not of type BACnetUnsigned.");
            // This error is logged on every call through this path, whatever the value type is.
            if(trace.on) trace.error("Not Implemented to handle anything other than BACnetUnsigned if in fault. ",ex);
                
            
            if (value instanceof BACnetBoolean)
                   choice = 0;
            if (value instanceof BACnetInt )
                choice = 41;
            // The later checks take priority, so a value matching more than one type ends up with
            // the last choice.
            if(value instanceof BACnetUnsigned)
                choice = 11;
            
                
            BACnetPropertyStates valueAsPropertyState = new BACnetPropertyStates();
            valueAsPropertyState.setCurrentChoice(choice);

            if (choice ==  0)
            {
                try
                {
                    BACnetBoolean currentValue = (BACnetBoolean) value;
                    // A 10-byte scratch buffer holds the context-tagged value that decodeProperty
                    // reads back. The tag number is the property-states choice.
                    ASNBuffer buff2 = new ASNBuffer(10);
                    buff2.encodeBoolean(choice, currentValue.getValue());
                    valueAsPropertyState.decodeProperty(buff2);
                }
                catch(CommException ex1)
                {
                    System.out.println("Failed to convert value to propertyStatesValue: " + value);
                }
            }
            else if (choice == 11
                     || choice == 63)
            {
                try
                {
                    int rawvalue = 0;
                    if(value instanceof BACnetUnsigned)
                        rawvalue = ((BACnetUnsigned)value).getValue();
                    
                    ASNBuffer buff2 = new ASNBuffer(10);
                    buff2.encodeUnsigned(choice, rawvalue);
                    valueAsPropertyState.decodeProperty(buff2);
                }
                catch(CommException ex1)
                {
                     if(trace.on) trace.error("Failed to convert value to propertyStatesValue: " + value);
                }
            }
            else if (choice == 41)
            {
                try
                {
                    BACnetInt currentValue = (BACnetInt) value;
                    ASNBuffer buff2 = new ASNBuffer(10);
                    buff2.encodeInteger(choice, currentValue.getValue());
                    valueAsPropertyState.decodeProperty(buff2);
                }
                catch(CommException ex1)
                {
                     if(trace.on) trace.error("Failed to convert value to propertyStatesValue: " + value);
                }
            }
            else
            {
                try
                {
                    // With the default choice, this cast fails with ClassCastException for any
                    // value that is not a BACnetEnum.
                    BACnetEnum currentValue = (BACnetEnum)value;
                    ASNBuffer buff2 = new ASNBuffer(10);
                    buff2.encodeEnumerated(choice, currentValue.getValue());
                    valueAsPropertyState.decodeProperty(buff2);
                }
                catch(CommException | ClassCastException ex1)
                {
                    if(trace.on) trace.error("Failed to convert value to propertyStatesValue: " + value);
                }
            }
            
            return valueAsPropertyState;
        }
    }

    
    /**
     * builds the event parameters from the representative alarm class
     * 
     * @return returns an object that represents the alarm definition
     */
    public BACnetEventParameter buildEventParameters()
    {
        // Built from the enrollment object on every evaluation, so changes to it take effect on
        // the next value.
        return ee.getEventParameters();
    }

    
    /** 
     * @return the time delay as specified by the event enrollment properties
     */
    public int getTimeDelay()
    {
        // Overrides the base time_delay, so the base setter and decode have no effect on
        // scheduling.
        return ee.getEventParameters().getTimeDelay();
    }

    /**
     * @return returns the source object identifier
     */
    public int getSourceObjectIdentifier()
    {return ee.getObjid(); }
    
    /**
     * @return the property id that is to be responded to
     */
    public int getPropertyId()
    {
        // Without an enrollment object this falls back to 85, the same property id the base class
        // uses.
        if(ee != null)
            return ee.getObjectPropertyReference().getPropertyId();
        else
            return 85;
    }
    
    public void setMonitoredObject(IBACnetObject mo)
    {
        // Only the base field changes. mo and monitored_ah still refer to the constructor's
        // object, and listener registration changes only on the next reinit().
        this.monitoredObject = mo;
    }
}
