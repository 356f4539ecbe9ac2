/*
 * Defines a schedule object whose BACnet property values are stored under numeric identifiers
 * through the registration and lookup methods inherited from AbstractObject. The constructor
 * passes the instance number and object type to the base class, sets the inherited name and
 * description, and calls addAllProperties. That method registers a newly built encodable for each
 * identifier, several of them nested arrays, sequences and choices assembled from suppliers.
 * Getters then fetch by the same identifiers and cast to the registered classes, so each getter's
 * number and return type must agree with its registration.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetBitStr;
import com.callazo.green.comm.objects.primitives.BACnetBoolSet;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetChoice;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetList;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetOctStr;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDate;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetDeviceObjectPropertyReference;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.comm.objects.structures.BACnetTime;

public class ScheduleObjectNew extends AbstractObject
{
	public ScheduleObjectNew(int instance)
	{
		super(instance, BACnetObjectsSupported.SCHEDULE);

		// No separator is added, so instance 12 produces "Schedule12".
		objectName.setValue("Schedule" + instance);
		description.setValue("Schedule Object");

		addAllProperties();
	}

	/**
	 * Every identifier here goes through addRequiredProperty; none is registered as optional.
	 */
	@Override
	public void addAllProperties()
	{
		addRequiredProperty(85, new BACnetEnum()); // PRESENT_VALUE
		// Two dates in a fixed order, both built with -1 and false, the same pair given to
		// single-value properties such as NEXT_TRANSITION_TIME.
		addRequiredProperty(32, new BACnetSequence(new Encodable[]{new BACnetDate(-1, false), new BACnetDate(-1, false)})); // EFFECTIVE_PERIOD
		// Three levels: an outer array built with 7, each element a sequence wrapping an inner
		// array numbered 0 with flag true and argument 1, whose elements are time-enum sequences;
		// each supplier call builds a new inner array, so entries never share one.
		addRequiredProperty(123, new BACnetArray<>(7, () -> new BACnetSequence(new BACnetArray(0, true, 1, () -> new BACnetSequence(new Encodable[]{new BACnetTime(),
				new BACnetEnum()}))))); // WEEKLY_SCHEDULE
		// Each element is a sequence of three parts: a choice between a nested choice numbered 0
		// and an object identifier numbered 1, then an array numbered 2 of time-enum sequences,
		// then an unsigned numbered 3 built with false. The nested choice offers a date numbered
		// 0, a two-date sequence numbered 1, an octet string numbered 2 and a sequence numbered 14
		// holding a two-date sequence and a bit string, each number passed explicitly in its
		// constructor.
		addRequiredProperty(38, new BACnetArray<>(1, () -> new BACnetSequence(new Encodable[]{
				new BACnetChoice(new Encodable[]{
						new BACnetChoice(0, true, new Encodable[]{
								new BACnetDate(0, true),
								new BACnetSequence(1, true, new Encodable[]{new BACnetDate(), new BACnetDate()}),
								new BACnetOctStr(2, true),
								new BACnetSequence(14, true, new Encodable[]{new BACnetSequence(new Encodable[]{new BACnetDate(), new BACnetDate()}), new BACnetBitStr()})}),
						new BACnetObjId(1, true)}),
				new BACnetArray(2, true, 1, () -> new BACnetSequence(new Encodable[]{new BACnetTime(), new BACnetEnum()})),
				new BACnetUnsigned(3, false)}))); // EXCEPTION_SCHEDULE
		// Each call of the constructor reference creates a new
		// BACnetDeviceObjectPropertyReference, so list elements made from it are separate
		// instances.
		addRequiredProperty(54, new BACnetList<>(BACnetDeviceObjectPropertyReference::new)); // LIST_OF_OBJECT_PROPERTY_REFERENCES
		addRequiredProperty(88, new BACnetUnsigned()); // PRIORITY_FOR_WRITING
		addRequiredProperty(174, new BACnetEnum());  // SCHEDULE_DEFAULT
		addRequiredProperty(111, new BACnetStatusFlags(-1, false)); // STATUS_FLAGS
		addRequiredProperty(103, new BACnetEnum()); // RELIABILITY
		addRequiredProperty(81, new BACnetBoolean()); // OUT_OF_SERVICE
		// BACnetCharStr::new does the same job as the lambda form used for the message texts in
		// PulseConverterObject: a new string per call.
		addRequiredProperty(554, new BACnetArray<>(1, BACnetCharStr::new)); // SCHEDULE_DESCRIPTIONS
		addRequiredProperty(3813, new BACnetDateTime(-1, false)); // NEXT_TRANSITION_TIME
		addRequiredProperty(3814, new BACnetUnsigned(-1, false)); // SECONDS_REMAINING
		addRequiredProperty(36, new BACnetEnum(-1, false)); // EVENT_STATE
		addRequiredProperty(17, new BACnetUnsigned()); // NOTIFICATION_CLASS
		addRequiredProperty(35, new BACnetBoolSet(3)); // EVENT_ENABLE
		addRequiredProperty(0, new BACnetBoolSet(-1, false, 3)); // ACKED_TRANSITIONS
		addRequiredProperty(72, new BACnetEnum()); // NOTIFY_TYPE
		// Three-slot array whose elements are a choice of a time, an unsigned value or a date-time,
		// numbered 0, 1 and 2, as in the other event objects.
		addRequiredProperty(130, new BACnetArray<>(-1, false, 3, () -> new BACnetChoice(new Encodable[]{
				new BACnetTime(0, false), new BACnetUnsigned(1, false), new BACnetDateTime(2, false)}))); // EVENT_TIME_STAMPS
		addRequiredProperty(351, new BACnetArray<>(-1, false, 3, BACnetCharStr::new)); // EVENT_MESSAGE_TEXTS
		addRequiredProperty(352, new BACnetArray<>(-1, false, 3, BACnetCharStr::new)); // EVENT_MESSAGE_TEXTS_CONFIG
		addRequiredProperty(353, new BACnetBoolean()); // EVENT_DETECTION_ENABLE
		addRequiredProperty(357, new BACnetBoolean()); // RELIABILITY_EVALUATION_INHIBIT

	}

	//--------------------------------- ENCODABLE GETTERS ----------------------------------------------

	// These return the specific BACnet primitive for each property

	public BACnetObjId getObjectIdentifier()
	{
		// Casts whatever getEncodableProperty returns for 75; a stored value of another class
		// makes this and every getter below throw ClassCastException.
		return (BACnetObjId) getEncodableProperty(75);
	}

	public BACnetCharStr getObjectName()
	{
		return (BACnetCharStr) getEncodableProperty(77);
	}

	public BACnetCharStr getDescription()
	{
		return (BACnetCharStr) getEncodableProperty(28);
	}

	public BACnetCharStr getProfileName()
	{
		return (BACnetCharStr) getEncodableProperty(168);
	}

	public BACnetCharStr getProfileLocation()
	{
		return (BACnetCharStr) getEncodableProperty(485);
	}

	@SuppressWarnings("rawtypes")
	public BACnetArray getPropertyList()
	{
		return (BACnetArray) getEncodableProperty(371);
	}

	@SuppressWarnings("rawtypes")
	public BACnetArray getTags()
	{
		return (BACnetArray) getEncodableProperty(486);
	}

	public BACnetEnum getPresentValue()
	{
		// Returns BACnetEnum because 85 is registered as an enum here, unlike the real stored
		// under 85 in PulseConverterObject.
		return (BACnetEnum) getEncodableProperty(85);
	}

	public BACnetSequence getEffectivePeriod()
	{
		return (BACnetSequence) getEncodableProperty(32);
	}

	@SuppressWarnings("rawtypes")
	public BACnetArray getWeeklySchedule()
	{
		return (BACnetArray) getEncodableProperty(123);
	}

	/**
	 * Elements are the three-part sequences built in addAllProperties for identifier 38; the raw
	 * array type leaves their class unchecked by the compiler.
	 */
	public BACnetArray getExceptionSchedule()
	{
		return (BACnetArray) getEncodableProperty(38);
	}

	public BACnetList getListOfObjectPropertyReferences()
	{
		// Elements are BACnetDeviceObjectPropertyReference instances from the constructor
		// reference registered for 54.
		return (BACnetList) getEncodableProperty(54);
	}

	public BACnetUnsigned getPriorityForWriting()
	{
		return (BACnetUnsigned) getEncodableProperty(88);
	}

	public BACnetEnum getScheduleDefault()
	{
		return (BACnetEnum) getEncodableProperty(174);
	}

	public BACnetStatusFlags getStatusFlags()
	{
		return (BACnetStatusFlags) getEncodableProperty(111);
	}

	public BACnetEnum getReliability()
	{
		return (BACnetEnum) getEncodableProperty(103);
	}

	public BACnetBoolean getOutOfService()
	{
		return (BACnetBoolean) getEncodableProperty(81);
	}

	@SuppressWarnings("rawtypes")
	public BACnetArray getScheduleDescriptions()
	{
		return (BACnetArray) getEncodableProperty(554);
	}

	public BACnetDateTime getNextTransitionTime()
	{
		return (BACnetDateTime) getEncodableProperty(3813);
	}

	public BACnetUnsigned getSecondsRemaining()
	{
		return (BACnetUnsigned) getEncodableProperty(3814);
	}

	public BACnetEnum getEventState()
	{
		return (BACnetEnum) getEncodableProperty(36);
	}

	public BACnetUnsigned getNotificationClass()
	{
		return (BACnetUnsigned) getEncodableProperty(17);
	}

	public BACnetBoolSet getEventEnable()
	{
		return (BACnetBoolSet) getEncodableProperty(35);
	}

	public BACnetBoolSet getAckedTransitions()
	{
		return (BACnetBoolSet) getEncodableProperty(0);
	}

	public BACnetEnum getNotifyType()
	{
		return (BACnetEnum) getEncodableProperty(72);
	}

	@SuppressWarnings("rawtypes")
	public BACnetArray getEventTimeStamps()
	{
		return (BACnetArray) getEncodableProperty(130);
	}

	@SuppressWarnings("rawtypes")
	public BACnetArray getEventMessageTexts()
	{
		return (BACnetArray) getEncodableProperty(351);
	}

	@SuppressWarnings("rawtypes")
	public BACnetArray getEventMessageTextsConfig()
	{
		return (BACnetArray) getEncodableProperty(352);
	}

	public BACnetBoolean getEventDetectionEnable()
	{
		return (BACnetBoolean) getEncodableProperty(353);
	}

	public BACnetBoolean getReliabilityEvaluationInhibit()
	{
		// As in the other getters, the identifier 357 and class BACnetBoolean must match the
		// registration near the end of addAllProperties.
		return (BACnetBoolean) getEncodableProperty(357);
	}

}
