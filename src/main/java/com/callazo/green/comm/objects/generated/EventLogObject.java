/*
 * Defines a simulated event log object that registers its property table, exposes typed getters
 * over it, and answers ReadRange requests from generated records. Each ReadRange entry point first
 * refills the EventLogBufferHandler with bufferSizeEncoder's current value and then delegates to
 * ReadRangeBehaviorImpl. Every response is therefore built from records ending at the moment of
 * the call. loadProperties hands the handler to the behavior object, and the ReadRange methods
 * refill that same handler instance. The log buffer property itself refuses both encoding and
 * decoding.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.bacnet.protocol.ReadRangeResult;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.ReadRangeBehavior;
import com.callazo.green.comm.objects.ReadRangeBehaviorImpl;
import com.callazo.green.comm.objects.primitives.AbstractEncodable;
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
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;

import java.util.Properties;

public class EventLogObject extends AbstractObject implements ReadRangeBehavior
{
    /**
     * Receives eventLogBufferHandler in loadProperties; every getResults method hands its slicing
     * to it.
     */
    private final ReadRangeBehaviorImpl readRangeBehavior;
    /**
     * One handler per object, rebuilt on every ReadRange call rather than filled once.
     */
    EventLogBufferHandler eventLogBufferHandler = new EventLogBufferHandler();
    /**
     * Registered as property 126 and read by every getResults method as the number of records to
     * generate.
     */
    BACnetUnsigned bufferSizeEncoder = new BACnetUnsigned();
    
    public EventLogObject(int instance) 
    {
        super(instance, BACnetObjectsSupported.EVENT_LOG);
        // The object name ends with the instance number without a space; for example, instance 3
        // gives "Event Log3".
        objectName.setValue("Event Log" + instance);
        description.setValue("Event Log Object");
        addAllProperties();
        readRangeBehavior = new ReadRangeBehaviorImpl();
        // The same instance was registered as property 126 just above. This sets the default of 50
        // records that each fillLogBuffer call receives until the value changes.
        bufferSizeEncoder.setValue(50);
    }

    /**
     * Registers each property under a numeric id. The getters below fetch by the same ids and cast
     * to the type registered here, so an id or type changed here must change in its getter too.
     */
    public void addAllProperties()
    {
        addRequiredProperty(111, new BACnetStatusFlags(-1, false));
        addOptionalProperty(103, new BACnetEnum());
        addRequiredProperty(133, new BACnetBoolean());
        addRequiredProperty(36, new BACnetEnum(-1, false));
        addOptionalProperty(35, new BACnetBoolSet(3));
        addOptionalProperty(0, new BACnetBoolSet(-1, false, 3));
        addOptionalProperty(72, new BACnetEnum());
        // Array elements come from the factory: each new element is a fresh choice between a time
        // (tag 0), an unsigned (tag 1) and a date-time (tag 2).
        addOptionalProperty(130, new BACnetArray<>(-1, false, 3, ()-> new BACnetChoice(new Encodable[]{
                new BACnetTime(0, false),
                new BACnetUnsigned(1, false),
                new BACnetDateTime(2, false)
        })));
        // Each element of this array is a new character string built by the factory.
        addOptionalProperty(351, new BACnetArray<>(-1, false, 3, ()-> new BACnetCharStr()));
        addRequiredProperty(133, new BACnetBoolean());
        addOptionalProperty(142, new BACnetDateTime());
        addOptionalProperty(143, new BACnetDateTime());
        addRequiredProperty(144, new BACnetBoolean());
        // Passes the shared bufferSizeEncoder rather than a new BACnetUnsigned, so the property
        // and buffer generation read one value.
        addRequiredProperty(126, bufferSizeEncoder);
        addRequiredProperty(141, new BACnetUnsigned());
        addRequiredProperty(145, new BACnetUnsigned());
        addOptionalProperty(137, new BACnetUnsigned());
        addOptionalProperty(140, new BACnetUnsigned());
        addOptionalProperty(173, new BACnetUnsigned());
        addOptionalProperty(17, new BACnetUnsigned());
        
        addOptionalProperty(353, new BACnetBoolean());
        addOptionalProperty(357, new BACnetBoolean());
        // A sequence of an object id, an enum and an unsigned, tagged 0, 1 and 2 in that order.
        addOptionalProperty(355, new BACnetSequence(
                new Encodable[]
                        {
                                new BACnetObjId(0, false),
                                new BACnetEnum(1, false),
                                new BACnetUnsigned(2, false) }));
        addOptionalProperty(354, new BACnetBoolean());
        // Holds the log buffer slot in the property table; its records reach clients through the
        // getResults methods.
        addRequiredProperty(131, new BACnetLogBufferEncodable());
    }
    
    /**
     * Refuses every access. Encoding raises a property-class read-access-denied error and decoding
     * raises a write-access-denied error, each with a message naming the operation.
     */
    private static class BACnetLogBufferEncodable extends AbstractEncodable
    {

        @Override
        public void encodeProperty(ASNBuffer buf) throws CommException
        {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_READ_ACCESS_DENIED, "Log Buffer is not readable.");
        }

        @Override
        public void decodeProperty(ASNBuffer buf) throws CommException
        {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, "Log Buffer is not writable.");
        }
    }
    
    /**
     * Ids 75, 77, 28, 168, 485, 371 and 486 are not added by addAllProperties. These getters
     * return whatever getEncodableProperty holds for those ids, and each cast assumes the value
     * has the named type.
     */
    public BACnetObjId getObjectIdentifier()
    {
        return (BACnetObjId)getEncodableProperty(75); 
    }

    public BACnetCharStr getObjectName()
    {
        return (BACnetCharStr)getEncodableProperty(77);
    }

    public  BACnetCharStr getDescription()
    {
        return (BACnetCharStr)getEncodableProperty(28);
    }

    public BACnetCharStr getProfileName()
    {
        return (BACnetCharStr)getEncodableProperty(168);
    }

    public BACnetCharStr getProfileLocation()
    {
        return (BACnetCharStr)getEncodableProperty(485);
    }

    public BACnetArray getPropertyList()
    {
        return (BACnetArray)getEncodableProperty(371);
    }

    public BACnetArray getTags()
    {
        return (BACnetArray)getEncodableProperty(486);
    }

    public BACnetStatusFlags getStatusFlags()
    {
        return (BACnetStatusFlags)getEncodableProperty(111);
    }

    public BACnetEnum getReliability()
    {
        return (BACnetEnum)getEncodableProperty(103);
    }

    public BACnetBoolean getEnable()
    {
        return (BACnetBoolean)getEncodableProperty(133);
    }

    public BACnetEnum getEventState()
    {
        return (BACnetEnum)getEncodableProperty(36);
    }

    public BACnetBoolSet getEventEnable()
    {
        return (BACnetBoolSet)getEncodableProperty(35);
    }

    public BACnetBoolSet getAckedTransitions()
    {
        return (BACnetBoolSet)getEncodableProperty(0);
    }

    public BACnetEnum getNotifyType()
    {
        return (BACnetEnum)getEncodableProperty(72);
    }

    public BACnetArray getEventTimeStamps()
    {
        return (BACnetArray)getEncodableProperty(130);
    }

    public BACnetArray getEventMessageTexts()
    {
        return (BACnetArray)getEncodableProperty(351);
    }

    public BACnetBoolean getLogEnable()
    {
        return (BACnetBoolean)getEncodableProperty(133);
    }

    public BACnetDateTime getStartTime()
    {
        return (BACnetDateTime)getEncodableProperty(142);
    }

    public BACnetDateTime getStopTime()
    {
        return (BACnetDateTime)getEncodableProperty(143);
    }

    public BACnetBoolean getStopWhenFull()
    {
        return (BACnetBoolean)getEncodableProperty(144);
    }

    public BACnetUnsigned getBufferSize()
    {
        return (BACnetUnsigned)getEncodableProperty(126);
    }

    public BACnetUnsigned getRecordCount()
    {
        return (BACnetUnsigned)getEncodableProperty(141);
    }

    public BACnetUnsigned getTotalRecordCount()
    {
        return (BACnetUnsigned)getEncodableProperty(145);
    }

    public BACnetUnsigned getNotificationThreshold()
    {
        return (BACnetUnsigned)getEncodableProperty(137);
    }

    public BACnetUnsigned getRecordsSinceNotification()
    {
        return (BACnetUnsigned)getEncodableProperty(140);
    }

    public BACnetUnsigned getLastNotifyRecord()
    {
        return (BACnetUnsigned)getEncodableProperty(173);
    }

    public BACnetUnsigned getNotificationClass()
    {
        return (BACnetUnsigned)getEncodableProperty(17);
    }

    public BACnetBoolean getEventDetectionEnable()
    {
        return (BACnetBoolean)getEncodableProperty(353);
    }

    public BACnetBoolean getReliabilityEvaluationInhibit()
    {
        return (BACnetBoolean)getEncodableProperty(357);
    }

    public BACnetSequence getEventAlgorithmInhibitRef()
    {
        return (BACnetSequence)getEncodableProperty(355);
    }

    public BACnetBoolean getEventAlgorithmInhibit()
    {
        return (BACnetBoolean)getEncodableProperty(354);
    }
    
    		
	/**
	 * Links the handler to the ReadRange behavior; the getResults methods below refill that same
	 * handler before each delegated call.
	 */
	@Override
	public void loadProperties(Properties properties) {
		readRangeBehavior.setBufferHandler(eventLogBufferHandler);
	}
	
	@Override
	public ReadRangeResult getResultsByTime(CJTimeStamp startTimeStamp, int count)
			throws CommException {
		// The buffer is regenerated first, so with the default 50 records at a 1-second interval
		// the records cover the 50 seconds before this call.
		eventLogBufferHandler.fillLogBuffer(bufferSizeEncoder.getValue());
		return readRangeBehavior.getResultsByTime(startTimeStamp, count);
	}
	
	@Override
	public ReadRangeResult getResultsBySequence(int refindex, int count)
			throws CommException {
		// The list is rebuilt from scratch before this read, so positions refer to a freshly
		// generated list each time.
		eventLogBufferHandler.fillLogBuffer(bufferSizeEncoder.getValue());
		return readRangeBehavior.getResultsBySequence(refindex, count);
	}
	
	@Override
	public ReadRangeResult getResultsByRange(CJTimeStamp startTimeStamp,
			CJTimeStamp endTimeStamp) throws CommException {
		// Same refill-then-delegate step as the methods above; both time bounds are matched
		// against the newly generated record times.
		eventLogBufferHandler.fillLogBuffer(bufferSizeEncoder.getValue());
		return readRangeBehavior.getResultsByRange(startTimeStamp, endTimeStamp);
	}
	
	@Override
	public ReadRangeResult getResultsByPosition(int refindex, int count)
			throws CommException {
		eventLogBufferHandler.fillLogBuffer(bufferSizeEncoder.getValue());
		return readRangeBehavior.getResultsByPosition(refindex, count);
	}
	
	@Override
	public ReadRangeResult getResultsAll() throws CommException {
		// The whole freshly generated list is what the behavior object sees here.
		eventLogBufferHandler.fillLogBuffer(bufferSizeEncoder.getValue());
		return readRangeBehavior.getResultsAll();
	}
	
	@Override
	public ReadRangeResult getResultsUnknown() throws CommException {
		// Refills like every other entry point before delegating.
		eventLogBufferHandler.fillLogBuffer(bufferSizeEncoder.getValue());
		return readRangeBehavior.getResultsUnknown();
	}
	
}
