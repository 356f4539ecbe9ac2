package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.objects.generated.EventEnrollmentObject;
import com.callazo.green.comm.objects.structures.BACnetEventParameter;
import com.callazo.green.comm.objects.structures.EventTypeValues;

/**
 * Alarm helper whose event type, parameters and referenced property come from an event enrollment
 * object rather than from the monitored object itself.
 */
public class EEAlarmHelper extends AlarmHelper {

    private EventEnrollmentObject ee;
    private IBACnetObject mo;

    public EEAlarmHelper(IBACnetObject monitored_object, EventEnrollmentObject eventEnrollment) {
        super(monitored_object);
        mo = monitored_object;
        ee = eventEnrollment;
    }

    /**
     * Gets the data type of the monitored property.
     *
     * @return 1 for a multi-state object, otherwise 0.
     */
    @Override
    public int getMonitoredDataType() {
        // Multi-state objects report type 1; every other monitored object, binary ones included,
        // reports 0.
        if (mo instanceof MSObject)
            return 1;
        return 0;
    }

    private int[] requiredAlarmPropidArray =
            {36,
                    17,
                    35,
                    0,
                    72,
                    130
            };

    @Override
    public int[] getRequiredPropids() {
        return requiredAlarmPropidArray;
    }

    private int[] optionalAlarmPropidArray =
            {
                    351
            };

    @Override
    public int[] getOptionalPropids() {
        return optionalAlarmPropidArray;
    }


    /**
     * Obtain the event type of the alarm.
     *
     * @return event type code.
     */
    @Override
    public EventTypeValues getEventType() {
        // The enumerated value is used directly as an index into values(), so EventTypeValues must
        // declare its constants in code order; a value past the last constant throws
        // ArrayIndexOutOfBoundsException.
        return EventTypeValues.values()[ee.getEventType().getValue()];
    }

    /**
     * Gets the event parameters of the event enrollment object.
     *
     * @return a series of structures containing the EventParameter data.
     */
    @Override
    public BACnetEventParameter buildEventParameters() {
        return ee.getEventParameters();
    }

    @Override
    public int getTimeDelay() {
        return ee.getEventParameters().getTimeDelay();
    }

    @Override
    public int getSourceObjectIdentifier() {
        return ee.getObjid();
    }

    @Override
    public int getPropertyId() {
        // Falls back to property 85 when no enrollment object is set; the other getters here read
        // ee without such a check.
        return ee != null ? ee.getObjectPropertyReference().getPropertyId() : 85;
    }

    /**
     * Only the inherited monitoredObject changes; mo keeps the constructor argument, so
     * getMonitoredDataType still tests the original object.
     */
    public void setMonitoredObject(IBACnetObject mo) {
        this.monitoredObject = mo;
    }

}
