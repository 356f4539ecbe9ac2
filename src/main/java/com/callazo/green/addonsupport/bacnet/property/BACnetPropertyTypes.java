package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAccumulatorRecord;
import com.callazo.green.addonsupport.bacnet.data.BACnetAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetAddressBinding;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetAuthenticationFactor;
import com.callazo.green.addonsupport.bacnet.data.BACnetBDTEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetBinaryPV;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetCOVMultipleSubscription;
import com.callazo.green.addonsupport.bacnet.data.BACnetCOVSubscription;
import com.callazo.green.addonsupport.bacnet.data.BACnetCalendarEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetClientCov;
import com.callazo.green.addonsupport.bacnet.data.BACnetCredentialAuthenticationFactor;
import com.callazo.green.addonsupport.bacnet.data.BACnetDailySchedule;
import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateRange;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetDestination;
import com.callazo.green.addonsupport.bacnet.data.BACnetDeviceObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetDeviceObjectReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetDouble;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetError;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventState;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventTransitionBits;
import com.callazo.green.addonsupport.bacnet.data.BACnetFDTEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetHostAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetHostNPort;
import com.callazo.green.addonsupport.bacnet.data.BACnetIPMode;
import com.callazo.green.addonsupport.bacnet.data.BACnetInteger;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetLogDatum;
import com.callazo.green.addonsupport.bacnet.data.BACnetLogRecord;
import com.callazo.green.addonsupport.bacnet.data.BACnetLogStatus;
import com.callazo.green.addonsupport.bacnet.data.BACnetNameValue;
import com.callazo.green.addonsupport.bacnet.data.BACnetNotifyType;
import com.callazo.green.addonsupport.bacnet.data.BACnetNull;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetOptionalReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetOptionalUnsigned;
import com.callazo.green.addonsupport.bacnet.data.BACnetPolarity;
import com.callazo.green.addonsupport.bacnet.data.BACnetPrescale;
import com.callazo.green.addonsupport.bacnet.data.BACnetPriorityValue;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetRecipient;
import com.callazo.green.addonsupport.bacnet.data.BACnetRecipientProcess;
import com.callazo.green.addonsupport.bacnet.data.BACnetReliability;
import com.callazo.green.addonsupport.bacnet.data.BACnetRouterEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetSetpointReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetShedLevel;
import com.callazo.green.addonsupport.bacnet.data.BACnetSpecialEvent;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeStamp;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeValue;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.data.BACnetValueSource;
import com.callazo.green.addonsupport.bacnet.data.BACnetVmacEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetWeekNDay;
import com.callazo.green.addonsupport.bacnet.data.CovReference;
import com.callazo.green.addonsupport.bacnet.data.CovSubscriptionSpecification;
import com.callazo.green.addonsupport.bacnet.impl.property.AccumulatorRecordPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.AddressBindingPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.AddressPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.AnyPrimitivePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.ArrayPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.AuthenticationFactorPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.BDTEntryPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.BinaryPVPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.BitStringPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.BooleanPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.COVMultipleSubscriptionPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.COVSubscriptionPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.CalendarEntryPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.ClientCovPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.CovReferencePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.CovSubscriptionSpecificationPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.CredentialAuthenticationFactorPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.DailySchedulePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.DatePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.DateRangePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.DateTimePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.DestinationPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.DeviceObjectPropertyReferencePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.DeviceObjectReferencePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.DoublePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.EnumeratedPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.ErrorPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.EventStatePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.EventTransitionBitsPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.FDTEntryPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.HostAddressPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.HostNPortPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.IPModePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.IntegerPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.ListPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.LogDatumPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.LogRecordPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.LogStatusPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.NameValuePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.NotifyTypePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.NullPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.ObjectIdentifierPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.ObjectPropertyReferencePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.ObjectTypePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.OctetStringPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.OptionalRealPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.OptionalUnsignedPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.PolarityPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.PrescalePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.PriorityValuePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.PropertyIdentifierPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.PropertyReferencePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.RealPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.RecipientProcessPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.RecipientPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.ReliabilityPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.RouterEntryPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.SetpointReferencePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.ShedLevelPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.SpecialEventPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.StatusFlagsPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.StringPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.TimePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.TimeStampPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.TimeValuePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.UnsignedPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.ValueSourcePropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.VmacEntryPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.WeekNDayPropertyType;

import org.jetbrains.annotations.NotNull;

/**
 * Contains BACnet property types and methods to create new types based on these types.
 * This class cannot be instantiated.
 */
public final class BACnetPropertyTypes {
    /**
     * The private constructor blocks instances. Everything here is static: shared PropertyType
     * constants and factory methods.
     */
    private BACnetPropertyTypes() {
    }

    /**
     * A {@link PropertyType} used to read/write {@link BACnetString}s.
     */
    @NotNull
    public static final PropertyType<BACnetString> string = StringPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetBoolean}s.
     */
    @NotNull
    public static final PropertyType<BACnetBoolean> bool = BooleanPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetReal}s.
     */
    @NotNull
    public static final PropertyType<BACnetReal> real = RealPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetDouble}s.
     */
    @NotNull
    public static final PropertyType<BACnetDouble> doubleReal = DoublePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetInteger}s.
     */
    @NotNull
    public static final PropertyType<BACnetInteger> integer = IntegerPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetEnumerated}s.
     */
    @NotNull
    public static final PropertyType<BACnetEnumerated> enumerated = EnumeratedPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetDate}s.
     */
    @NotNull
    public static final PropertyType<BACnetDate> date = DatePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetTime}s.
     */
    @NotNull
    public static final PropertyType<BACnetTime> time = TimePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetDateTime}s.
     */
    @NotNull
    public static final PropertyType<BACnetDateTime> dateTime = DateTimePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetDateRange}s.
     */
    @NotNull
    public static final PropertyType<BACnetDateRange> dateRange = DateRangePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetWeekNDay}s.
     */
    @NotNull
    public static final PropertyType<BACnetWeekNDay> weekNDay = WeekNDayPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetCalendarEntry}s.
     */
    @NotNull
    public static final PropertyType<BACnetCalendarEntry> calendarEntry = CalendarEntryPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetTimeValue}s.
     */
    @NotNull
    public static final PropertyType<BACnetTimeValue> timeValue = TimeValuePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetDailySchedule}s.
     */
    @NotNull
    public static final PropertyType<BACnetDailySchedule> dailySchedule = DailySchedulePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetEventState}s.
     */
    @NotNull
    public static final PropertyType<BACnetEventState> eventState = EventStatePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetSpecialEvent}s.
     */
    @NotNull
    public static final PropertyType<BACnetSpecialEvent> specialEvent = SpecialEventPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetUnsigned}s.
     */
    @NotNull
    public static final PropertyType<BACnetUnsigned> unsigned = UnsignedPropertyType.instance;


    /**
     * A {@link PropertyType} used to read/write {@link BACnetObjectIdentifier}s.
     */
    @NotNull
    public static final PropertyType<BACnetObjectIdentifier> objectIdentifier = ObjectIdentifierPropertyType.instance;


    /**
     * A {@link PropertyType} used to read/write {@link BACnetObjectType}s.
     */
    @NotNull
    public static final PropertyType<BACnetObjectType> objectType = ObjectTypePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetPropertyIdentifier}s.
     */
    @NotNull
    public static final PropertyType<BACnetPropertyIdentifier> propertyIdentifier = PropertyIdentifierPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetDeviceObjectPropertyReference}s.
     */
    @NotNull
    public static final PropertyType<BACnetDeviceObjectPropertyReference> deviceObjectPropertyReference = DeviceObjectPropertyReferencePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetStatusFlags}s.
     */
    @NotNull
    public static final PropertyType<BACnetStatusFlags> statusFlags = StatusFlagsPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetReliability}s.
     */
    @NotNull
    public static final PropertyType<BACnetReliability> reliability = ReliabilityPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetOctetString}s.
     */
    @NotNull
    public static final PropertyType<BACnetOctetString> octetString = OctetStringPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetBitString}s.
     */
    @NotNull
    public static final PropertyType<BACnetBitString> bitString = BitStringPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write non-constructed data of type {@link BACnetAny}s.
     */
    @NotNull
    public static final PropertyType<BACnetAny> anyPrimitive = AnyPrimitivePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetAddress}s.
     */
    @NotNull
    public static final PropertyType<BACnetAddress> address = AddressPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetDestination}s.
     */
    @NotNull
    public static final PropertyType<BACnetDestination> destination = DestinationPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetRecipient}s.
     */
    @NotNull
    public static final PropertyType<BACnetRecipient> recipient = RecipientPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetTimeStamp}s.
     */
    @NotNull
    public static final PropertyType<BACnetTimeStamp> timeStamp = TimeStampPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetNotifyType}s.
     */
    @NotNull
    public static final PropertyType<BACnetNotifyType> notifyType = NotifyTypePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetAddressBinding}s.
     */
    @NotNull
    public static final PropertyType<BACnetAddressBinding> addressBinding = AddressBindingPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetEventTransitionBits}s.
     */
    @NotNull
    public static final PropertyType<BACnetEventTransitionBits> eventTransitionBits = EventTransitionBitsPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetObjectPropertyReference}s.
     */
    @NotNull
    public static final PropertyType<BACnetObjectPropertyReference> objectPropertyReference = ObjectPropertyReferencePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetBinaryPV}s.
     */
    @NotNull
    public static final PropertyType<BACnetBinaryPV> binaryPV = BinaryPVPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetPolarity}s.
     */
    @NotNull
    public static final PropertyType<BACnetPolarity> polarity = PolarityPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetShedLevel}s.
     */
    @NotNull
    public static final PropertyType<BACnetShedLevel> shedLevel = ShedLevelPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetAccumulatorRecord}s.
     */
    @NotNull
    public static final PropertyType<BACnetAccumulatorRecord> accumulatorRecord = AccumulatorRecordPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetAuthenticationFactor}s.
     */
    @NotNull
    public static final PropertyType<BACnetAuthenticationFactor> authenticationFactor = AuthenticationFactorPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetCredentialAuthenticationFactor}s.
     */
    @NotNull
    public static final PropertyType<BACnetCredentialAuthenticationFactor> credentialAuthenticationFactor = CredentialAuthenticationFactorPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetPrescale}s.
     */
    @NotNull
    public static final PropertyType<BACnetPrescale> prescale = PrescalePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetHostNPort}s.
     */
    @NotNull
    public static final PropertyType<BACnetHostNPort> hostNPort = HostNPortPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetHostAddress}s.
     */
    @NotNull
    public static final PropertyType<BACnetHostAddress> hostAddress = HostAddressPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetIPMode}s.
     */
    @NotNull
    public static final PropertyType<BACnetIPMode> ipMode = IPModePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetBDTEntry}s.
     */
    @NotNull
    public static final PropertyType<BACnetBDTEntry> bdtEntry = BDTEntryPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetFDTEntry}s.
     */
    @NotNull
    public static final PropertyType<BACnetFDTEntry> fdtEntry = FDTEntryPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetRouterEntry}s.
     */
    @NotNull
    public static final PropertyType<BACnetRouterEntry> routerEntry = RouterEntryPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetClientCov}s.
     */
    @NotNull
    public static final PropertyType<BACnetClientCov> clientCov = ClientCovPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetVmacEntry}s.
     */
    @NotNull
    public static final PropertyType<BACnetVmacEntry> vmacEntry = VmacEntryPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetNull}s.
     */
    @NotNull
    public static final PropertyType<BACnetNull> nullPrimitive = NullPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetOptionalUnsigned}s.
     */
    @NotNull
    public static final PropertyType<BACnetOptionalUnsigned> optionalUnsigned = OptionalUnsignedPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetOptionalReal}s.
     */
    @NotNull
    public static final PropertyType<BACnetOptionalReal> optionalReal = OptionalRealPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetCOVSubscription}s.
     */
    @NotNull
    public static final PropertyType<BACnetCOVSubscription> covSubscription = COVSubscriptionPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetDeviceObjectReference}s.
     */
    @NotNull
    public static final PropertyType<BACnetDeviceObjectReference> deviceObjectReference = DeviceObjectReferencePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetError}s.
     */
    @NotNull
    public static final PropertyType<BACnetError> error = ErrorPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetLogDatum}s.
     */
    @NotNull
    public static final PropertyType<BACnetLogDatum> logDatum = LogDatumPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetLogRecord}s.
     */
    @NotNull
    public static final PropertyType<BACnetLogRecord> logRecord = LogRecordPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetLogStatus}s.
     */
    @NotNull
    public static final PropertyType<BACnetLogStatus> logStatus = LogStatusPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetNameValue}s.
     */
    @NotNull
    public static final PropertyType<BACnetNameValue> nameValue = NameValuePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetPriorityValue}s.
     */
    @NotNull
    public static final PropertyType<BACnetPriorityValue> priorityValue = PriorityValuePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetRecipientProcess}s.
     */
    @NotNull
    public static final PropertyType<BACnetRecipientProcess> recipientProcess = RecipientProcessPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetSetpointReference}s.
     */
    @NotNull
    public static final PropertyType<BACnetSetpointReference> setpointReference = SetpointReferencePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetValueSource}s.
     */
    @NotNull
    public static final PropertyType<BACnetValueSource> valueSource = ValueSourcePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetPropertyReference}s.
     */
    @NotNull
    public static final PropertyType<BACnetPropertyReference> propertyReference = PropertyReferencePropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link BACnetCOVMultipleSubscription}s.
     */
    @NotNull
    public static final PropertyType<BACnetCOVMultipleSubscription> covMultipleSubscription = COVMultipleSubscriptionPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link CovSubscriptionSpecification}s.
     */
    @NotNull
    public static final PropertyType<CovSubscriptionSpecification> covSubscriptionSpecification = CovSubscriptionSpecificationPropertyType.instance;

    /**
     * A {@link PropertyType} used to read/write {@link CovReference}s.
     */
    @NotNull
    public static final PropertyType<CovReference> covReference = CovReferencePropertyType.instance;

    /**
     * Creates a {@link PropertyType} class that allows reading and writing {@link BACnetList}s
     * with base type of the same {@link BACnetAny}.
     *
     * @param type The {@link PropertyType} to use as the base type for the returned PropertyType.
     * @param <P>  The base type.
     * @return A PropertyType that will allow reading and writing BACnetLists of P.
     * @see ListPropertyType#instanceOf(PropertyType)
     */
    @NotNull
    public static <P extends BACnetAny> PropertyType<BACnetList<P>> listOf(@NotNull PropertyType<P> type) {
        // The list wrapper keeps the element type so that getBasePropertyType can recover it
        // later. Whether repeated calls with the same element type return one shared instance is
        // decided inside ListPropertyType, not here.
        return ListPropertyType.instanceOf(type);
    }

    /**
     * Creates a {@link PropertyType} class that allows reading and writing {@link BACnetArray}s
     * with base type of type P.
     *
     * @param type The {@link PropertyType} to use as the base type for the returned PropertyType.
     * @param <P>  The base type.
     * @return A PropertyType that will allow reading and writing BACnetArrays of P.
     * @see ArrayPropertyType#instanceOf(PropertyType)
     */
    @NotNull
    public static <P extends BACnetAny> PropertyType<BACnetArray<P>> arrayOf(@NotNull PropertyType<P> type) {
        // This is the only source of array types used by createArrayDefinition.
        // ArrayPropertyDefinition.element casts its type back to ArrayPropertyType, so the type
        // returned here must stay an ArrayPropertyType. Whether repeated calls share an instance
        // is decided inside ArrayPropertyType.
        return ArrayPropertyType.instanceOf(type);
    }

    /**
     * Creates a new {@link PropertyDefinition} for type P and {@link PropertyIdentifier}.
     *
     * @param type The PropertyType to use as the base type for the returned PropertyDefinition.
     * @param id   The PropertyIdentifier to use for the returned PropertyType.
     * @param <P>  The base type.
     * @return A new non-array PropertyDefinition to use when reading and writing values.
     */
    @NotNull
    public static <P extends BACnetAny> PropertyDefinition<P> createDefinition(@NotNull PropertyType<P> type, @NotNull PropertyIdentifier id) {
        // This gives a plain definition with no element() or size() helpers, even when the type
        // passed is itself from arrayOf or listOf. Use createArrayDefinition to get the array
        // helpers.
        return new PropertyDefinition<>(type, id);
    }

    /**
     * Creates a new {@link ArrayPropertyDefinition} for type P and {@link PropertyIdentifier}.
     *
     * @param type The PropertyType to use as the base type for the returned PropertyDefinition.
     * @param id   The PropertyIdentifier to use for the returned PropertyType.
     * @param <P>  The base type.
     * @return A new ArrayPropertyDefinition to use when reading and writing values.
     */
    @NotNull
    public static <P extends BACnetAny> ArrayPropertyDefinition<P> createArrayDefinition(@NotNull PropertyType<P> type, @NotNull PropertyIdentifier id) {
        // Takes the element type, not an array type, and wraps it here. Passing arrayOf(x) would
        // produce an array whose elements are themselves arrays. For example,
        // createArrayDefinition(real, id) describes an array of BACnetReal, with element(1) typed
        // as BACnetReal and size() typed as BACnetUnsigned.
        return new ArrayPropertyDefinition<>(arrayOf(type), id);
    }

    /**
     * Determines whether the specified PropertyType is an array type.
     *
     * @param type The PropertyType to check.
     * @return True if the specified PropertyType is an array type.
     */
    public static boolean isArray(PropertyType<?> type) {
        // This is a plain instanceof test. It is true only for types built through
        // ArrayPropertyType, and a null argument gives false rather than an exception.
        return type instanceof ArrayPropertyType;
    }

    /**
     * Determines whether the specified PropertyType is a list type.
     *
     * @param type The PropertyType to check.
     * @return True if the specified PropertyType is a list type.
     */
    public static boolean isList(PropertyType<?> type) {
        // Lists and arrays are separate types: a list type is never reported as an array, and the
        // reverse holds too. A null argument gives false.
        return type instanceof ListPropertyType;
    }

    /**
     * Returns the base type of a listOf or arrayOf PropertyType.
     *
     * @param type The PropertyType to get the base type for.
     * @return The PropertyType used as the base type for the specified PropertyType.
     * For non-array/list types the returned type should be the same instance.
     */
    public static PropertyType<?> getBasePropertyType(PropertyType<?> type) {
        // Only one level is unwrapped. For arrayOf(listOf(real)) this returns listOf(real), not
        // real. Each cast below is guarded by its own instanceof check, so neither cast can fail.
        if (isArray(type))
            return ((ArrayPropertyType<?>) type).getBaseType();
        // Checked after arrays, but the order has no effect, because a type cannot pass both tests
        // unless one class extends the other.
        if (isList(type))
            return ((ListPropertyType<?>) type).getBaseType();
        // For a type that is neither an array nor a list, the same instance is passed back
        // unchanged. A null argument also falls through to here and comes back as null.
        return type;
    }
}
