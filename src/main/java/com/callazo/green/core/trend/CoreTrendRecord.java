/*
 * Represents one trend-log sample: a timestamp, a sequence number, status flags and a typed value,
 * with an optional event object or list of values. The value is held as a string inside
 * ValueObject and tagged with a SampleType. The typed setters build a new ValueObject from a
 * primitive's string form, and the typed getters parse that string back. Records can be written to
 * and read from an object stream in a fixed field order. Two records can be compared either by
 * their parsed native values or by full equality. A TimeChange sample can also shift its own
 * timestamp.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Stringifyable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class CoreTrendRecord {
    private static final CJTrace trace = new CJTrace(CoreTrendRecord.class);
    /**
     * Lower bound for the delta that adjustTimeChangeSample applies. -604800000 ms is seven days,
     * so a negative delta larger than that in magnitude is left unapplied.
     */
    private static final float VALID_TIME_CHANGE_DELTA_IN_MILLISECONDS = -604800000;

    /**
     * Each constant carries its own numeric id, which is what gets stored and streamed. The id
     * differs from Java's ordinal(): Unknown has id -1 but ordinal() 0, so LogStatus has id 0 but
     * ordinal() 1.
     */
    public enum SampleType {
        Unknown(-1),
        LogStatus(0),
        Boolean(1),
        Real(2),
        Enum(3),
        Unsigned(4),
        Integer(5),
        BitString(6),
        Null(7),
        Failure(8),
        TimeChange(9),
        Any(10),
        AlcStatus(11),
        Event(12),
        List(13),
        Reserved_Complex(14),
        Double(15);

        private int ordinalId;

        SampleType(int ordinalId) {
            this.ordinalId = ordinalId;
        }

        public int getOrdinalId() {
            return ordinalId;
        }

        /**
         * Gives the name followed by the id in parentheses, for example "Real(2)".
         */
        public String getShortNameWithId() {
            return name() + "(" + ordinalId + ")";
        }

        /**
         * Maps a numeric id back to its constant. Id 14 (Reserved_Complex), negative ids and ids
         * above 15 all map to Unknown, so Reserved_Complex never comes back from this lookup.
         */
        public static SampleType getByOrdinal(int ordinal) {
            switch (ordinal) {
                case 0:
                    return LogStatus;
                case 1:
                    return Boolean;
                case 2:
                    return Real;
                case 3:
                    return Enum;
                case 4:
                    return Unsigned;
                case 5:
                    return Integer;
                case 6:
                    return BitString;
                case 7:
                    return Null;
                case 8:
                    return Failure;
                case 9:
                    return TimeChange;
                case 10:
                    return Any;
                case 11:
                    return AlcStatus;
                case 12:
                    return Event;
                case 13:
                    return List;
                case 15:
                    return Double;
                default:
                    return Unknown;
            }
        }
    }

    /**
     * Accepts ids 1 to 7 (Boolean through Null) and 15 (Double), the same set that getIsTypeData
     * accepts for a record.
     */
    public static boolean isDataSampleType(int type) {
        return (type >= DATUM_TYPE_BOOLEAN && type <= DATUM_TYPE_NULL) || type == DATUM_TYPE_DOUBLE;
    }

    /**
     * Integer mirrors of the SampleType ids for callers that work with raw ints. There is no
     * constant for Unknown or Reserved_Complex.
     */
    public static final int DATUM_TYPE_LOG_STATUS = SampleType.LogStatus.getOrdinalId();
    public static final int DATUM_TYPE_BOOLEAN = SampleType.Boolean.getOrdinalId();
    public static final int DATUM_TYPE_REAL = SampleType.Real.getOrdinalId();
    public static final int DATUM_TYPE_ENUM = SampleType.Enum.getOrdinalId();
    public static final int DATUM_TYPE_UNS = SampleType.Unsigned.getOrdinalId();
    public static final int DATUM_TYPE_INT = SampleType.Integer.getOrdinalId();
    public static final int DATUM_TYPE_BITSTR = SampleType.BitString.getOrdinalId();
    public static final int DATUM_TYPE_NULL = SampleType.Null.getOrdinalId();
    public static final int DATUM_TYPE_FAILURE = SampleType.Failure.getOrdinalId();
    public static final int DATUM_TYPE_TIME_CHANGE = SampleType.TimeChange.getOrdinalId();
    public static final int DATUM_TYPE_ANY = SampleType.Any.getOrdinalId();
    public static final int DATUM_TYPE_ALC_STATUS = SampleType.AlcStatus.getOrdinalId();
    public static final int DATUM_TYPE_EVENT = SampleType.Event.getOrdinalId();
    public static final int DATUM_TYPE_LIST = SampleType.List.getOrdinalId();
    public static final int DATUM_TYPE_DOUBLE = SampleType.Double.getOrdinalId();
    /**
     * Set by the constructor, so a record whose sequence number was never assigned reports -1.
     * fromProxyStream sets 0 instead.
     */
    public static final int DEFAULT_MISSING_SEQUENCE_NUMBER = -1;

    private int sequenceNumber;
    private Date timestamp;

    /**
     * Holds a value as its string form plus a type tag. The typed constructors turn a primitive
     * into its string, for example 1.5f gives "1.5" and true gives "true".
     */
    public static class ValueObject {
        private SampleType valueType;
        private String valueString;
        /**
         * Set only by the (int, String) constructor, which keeps an id that SampleType does not
         * recognise; in every other case it stays 0.
         */
        private int unknownValueType;

        public ValueObject(SampleType type, String val) {
            this.valueType = type;
            this.valueString = val;
        }

        public ValueObject(boolean val) {
            this.valueType = SampleType.Boolean;
            valueString = val ? ("true") : ("false");
        }

        public ValueObject(SampleType type, int value) {
            this.valueType = type;
            valueString = Integer.toString(value);
        }

        public ValueObject(SampleType type, float value) {
            this.valueType = type;
            valueString = Float.toString(value);
        }

        public ValueObject(SampleType type, double value) {
            this.valueType = type;
            valueString = Double.toString(value);
        }


        /**
         * The empty value is typed Null and holds the text "<null>", which is also what
         * setValueAsNull stores.
         */
        public ValueObject() {
            this.valueType = SampleType.Null;
            this.valueString = "<null>";
        }

        /**
         * For ids that getByOrdinal cannot map: the type becomes Unknown and the raw id is kept so
         * it can still be read back.
         */
        public ValueObject(int type, String val) {
            this.unknownValueType = type;
            this.valueType = SampleType.Unknown;
            this.valueString = val;
        }

        public String toString() {
            return "ValueObject: " + getValueString();
        }


        public String getValueString() {
            return valueString;
        }

        public SampleType getValueType() {
            return valueType;
        }

        public int getUnknownValueType() {
            return unknownValueType;
        }

        public void setValueType(SampleType type) {
            this.valueType = type;
        }

        public void setValueString(String val) {
            this.valueString = val;
        }

        /**
         * Compares the string and the type tag only. unknownValueType is ignored, so two Unknown
         * values with different raw ids but the same text are equal.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ValueObject that = (ValueObject) o;

            if (valueString != null ? !valueString.equals(that.valueString) : that.valueString != null) return false;
            if (valueType != that.valueType) return false;

            return true;
        }
    }

    /**
     * Starts as the Null value and is only ever replaced by a new ValueObject, so the getters
     * never see a null value object.
     */
    private ValueObject value = new ValueObject();
    private int statusFlags;
    /**
     * Set only by setValueAsEvent; fullToString uses it to print the event's full text.
     */
    private Stringifyable event;
    /**
     * Set only by setValueAsList; otherwise it stays null.
     */
    private List<ValueObject> setOfValues;
    /**
     * Set by setUpgradeSyncErrorValue and never cleared. It switches isNativeValueEqual to plain
     * string comparison.
     */
    private boolean upgradeSyncError = false;
    private boolean readFromField = false;
    /**
     * Used only by toString, which appends it when it is not null.
     */
    private Date filterDate;

    public boolean isReadFromField() {
        return readFromField;
    }

    public void setReadFromField() {
        this.readFromField = true;
    }

    public void setSequenceNumber(int seqNum){
        this.sequenceNumber = seqNum;
    }

    public void setTimestamp(Date timestamp){
        this.timestamp = timestamp;
    }

    public void setStatusFlags(int statusFlags){
        this.statusFlags = statusFlags;
    }

    /**
     * Stores the calendar's current time, so later changes to the calendar do not move this
     * record's timestamp.
     */
    public void setTimestamp(Calendar cal){
        this.timestamp = cal.getTime();
    }



    /**
     * Changes only the type tag and keeps the current string. An unrecognised id becomes Unknown
     * without its raw id being kept, unlike setRawValue(int, String).
     */
    public void setValueType(int valueType) {
        this.value.setValueType(SampleType.getByOrdinal(valueType));
    }

    /**
     * Replaces only the string and keeps the current type. The caller must make sure the text
     * parses as that type, or the typed getters will return -1.
     */
    public void setRawValue(String valueString){
        this.value.setValueString(valueString);
    }

    public void setValueAsEnum(int value) {
        this.value = new ValueObject(SampleType.Enum, Integer.toString(value));
    }

    public void setValueAsReal(float value) {
        this.value = new ValueObject(SampleType.Real, Float.toString(value));
    }

    public void setValueAsDouble(double value) {
        this.value = new ValueObject(SampleType.Double, Double.toString(value));
    }

    public void setValueAsBoolean(boolean value) {
        this.value = new ValueObject( value);
    }

    public void setValueAsLogStatus(int value) {
        this.value = new ValueObject(SampleType.LogStatus, Integer.toString(value));

    }

    public void setValueAsUns(int value) {
        this.value = new ValueObject(SampleType.Unsigned, Integer.toString(value));

    }

    public void setValueAsInt(int value) {
        this.value = new ValueObject(SampleType.Integer, Integer.toString(value));
    }

    public void setValueAsFailure(int value) {
        this.value = new ValueObject(SampleType.Failure, Integer.toString(value));

    }

    public void setValueAsTimeChange(float value) {
        this.value = new ValueObject(SampleType.TimeChange, Float.toString(value));

    }

    public void setValueAsNull() {
        this.value = new ValueObject(SampleType.Null,"<null>");

    }

    public void setValueAsAlcStatus(int value) {
        this.value = new ValueObject(SampleType.AlcStatus, Integer.toString(value));

    }

    /**
     * Stores the event's toString() as the raw value and keeps the object itself for fullToString.
     * Passing null throws a NullPointerException.
     */
    public void setValueAsEvent(Stringifyable value) {
        this.value =  new ValueObject(SampleType.Event,value.toString());
        this.event = value;
    }

    /**
     * Joins the element strings with "; ", so values "1" and "2" become "1; 2", and an empty list
     * gives "". The given list itself is kept for getValueAsList.
     */
    public void setValueAsList(List<ValueObject> vals){
        String valueString="";
        boolean firstTime = true;
        for (ValueObject val : vals) {
            if(!firstTime){
                valueString+="; ";
            }
            else{
                firstTime=false;
                valueString="";
            }

            valueString += val.getValueString();
        }

        this.setOfValues = vals;
        this.value = new ValueObject(SampleType.List,valueString);
    }

    public int getSequenceNumber(){
        return sequenceNumber;
    }

    public Date getTimestamp(){
        return this.timestamp;
    }

    public int getValueType(){
        return this.value.getValueType().getOrdinalId();
    }

    public int getStatusFlags(){
        return this.statusFlags;
    }

    /**
     * Like the other numeric getters, it parses the stored string and returns -1 when the text
     * does not parse. A genuine -1 and a failed parse therefore look the same.
     */
    public int getValueAsEnum(){
        try{
            return Integer.parseInt(this.value.getValueString());
        }
        catch(NumberFormatException nfe){
            return -1;
        }

    }
    /**
     * A non-numeric string, such as the Null record's "<null>", gives -1.0 here.
     */
    public float getValueAsReal(){
        try {
            return Float.parseFloat(this.value.getValueString());
        }
        catch(NumberFormatException nfe){
            return -1;
        }

    }
    /**
     * True only when the stored text is exactly "true"; any other text, including "TRUE", gives
     * false.
     */
    public boolean getValueAsBoolean(){
        return this.value.getValueString().equals("true");
    }

    public int getValueAsLogStatus(){
        try{
            return Integer.parseInt(this.value.getValueString());
        }
        catch(NumberFormatException nfe){
            return -1;
        }
    }

    public int getValueAsUns(){
        try{
            return Integer.parseInt(this.value.getValueString());
        }
        catch(NumberFormatException nfe){
            return -1;
        }
    }

    public int getValueAsInt(){
        try{
            return Integer.parseInt(this.value.getValueString());
        }
        catch(NumberFormatException nfe){
            return -1;
        }
    }

    public int getValueAsFailure(){
        try{
            return Integer.parseInt(this.value.getValueString());
        }
        catch(NumberFormatException nfe){
            return -1;
        }
    }

    public float getValueAsTimeChange(){
        try{
            return Float.parseFloat(this.value.getValueString());
        }
        catch(NumberFormatException nfe){
            return -1;
        }
    }

    public int getValueAsAlcStatus(){
        try{
            return Integer.parseInt(this.value.getValueString());
        }
        catch(NumberFormatException nfe){
            return -1;
        }

    }

    public double getValueAsDouble() {
        try {
            return Double.parseDouble(this.value.getValueString());
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * Null unless setValueAsList was called.
     */
    public List<ValueObject> getValueAsList(){
        return this.setOfValues;
    }

    public SampleType getSampleType(){
        return this.value.getValueType();
    }

    /**
     * Only meaningful for a value built by setRawValue(int, String) with an unrecognised id;
     * otherwise it is 0.
     */
    public int getUnknownValueType(){
        return this.value.getUnknownValueType();
    }

    /**
     * True for the plain data types. The set matches isDataSampleType: Boolean, Real, Enum,
     * Unsigned, Integer, BitString, Null and Double.
     */
    public boolean getIsTypeData() {
        switch(this.value.getValueType()){

            case Boolean:
            case BitString:
            case Enum:
            case Integer:
            case Null:
            case Real:
            case Unsigned:
            case Double:
                return true;
            default:
                return false;
        }

    }

    /**
     * Status, failure, time-change, Any, ALC status, event, list and Unknown records count as
     * special.
     */
    public boolean isSpecialRecord() {
        return !getIsTypeData();
    }

    public String getRawValue() {
        return value.getValueString();
    }

    /**
     * Keeps unrecognised ids: for example, id 14 gives type Unknown with getUnknownValueType()
     * returning 14.
     */
    public void setRawValue(int valueType, String valueString){
        if(SampleType.getByOrdinal(valueType) == SampleType.Unknown){
            this.value = new ValueObject(valueType,valueString);
        }
        else{
            this.value = new ValueObject(SampleType.getByOrdinal(valueType),valueString);
        }
    }

    /**
     * Marks the record so that isNativeValueEqual compares raw strings instead of parsed values.
     */
    public void setUpgradeSyncErrorValue(int valueType, String valueString){
        setRawValue(valueType,valueString);
        upgradeSyncError = true;
    }


    public Date getFilterDate() {
        return filterDate;
    }

    public void setFilterDate(Date filterDate) {
        this.filterDate = filterDate;
    }

    /**
     * The timestamp starts null and must be set before toString, fullToString, equals,
     * toProxyStream or adjustTimeChangeSample, since each of them reads it.
     */
    public CoreTrendRecord(){
        sequenceNumber = DEFAULT_MISSING_SEQUENCE_NUMBER;
    }

    /**
     * Formats timestamps as month/day/year with a 12-hour clock and AM/PM marker. It is shared by
     * all instances.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
    public String toString() {
        return "[" +
                "Timestamp :"+df.format(timestamp)+
                ", SequenceNumber :"+sequenceNumber+
                ", ValueType :"+value.getValueType() +
                ", Event :"+ event +
                ", RawValue :"+value.getValueString()+
                ", StatusFlags :"+statusFlags+
                ", SetOfValues :" + setOfValues +
                (filterDate == null?"":(", FilterDate="+df.format(filterDate))) +
                "]";
    }

    /**
     * Event records print the event's full text in place of the raw value. This relies on the
     * event field, which only setValueAsEvent fills, so an Event type set through setRawValue has
     * no event object to print.
     */
    public String fullToString() {
        if(value.getValueType() == SampleType.Event){
            return "[" +
                    "Timestamp :"+df.format(timestamp)+
                    ", SequenceNumber :"+sequenceNumber+
                    ", ValueType :"+value.getValueType() +
                    ", RawValue :"+event.toFullString()+
                    ", StatusFlags :"+statusFlags+
                    "]";



        }
        else{
            return toString();
        }
    }


    /**
     * Returns false for List and Event values, which toProxyStream leaves out of the stream.
     */
    private boolean assertIncludeTrendType(SampleType type) {
        if (type == SampleType.List ||
                type == SampleType.Event) {

            // We don't transmit list or event types.
            return false;
        }
        return true;
    }


    // Writes timestamp (long), value type (int), value string (UTF) and status flags (int).
    public void toProxyStream(ObjectOutputStream oos) throws IOException {
        // For List and Event records nothing is written, so a reader must not expect an entry for
        // them. The four writes must stay in the order that fromProxyStream reads. writeUTF fails
        // on strings whose encoded form exceeds 65535 bytes.
        if (assertIncludeTrendType(this.value.getValueType())) {
            oos.writeLong(timestamp.getTime());
            oos.writeInt(value.getValueType().getOrdinalId());
            oos.writeUTF(value.getValueString());
            oos.writeInt(statusFlags);

        }
    }

    /**
     * Reads the four fields in the order toProxyStream writes them. The sequence number is not
     * streamed, so it is set to 0.
     */
    public void fromProxyStream(ObjectInputStream ois) throws IOException {
        this.sequenceNumber = 0;
        this.timestamp = new Date(ois.readLong());

        int valueType = ois.readInt();
        String valueString = ois.readUTF();

        // An id that getByOrdinal cannot map, such as -1 written for an Unknown value, comes back
        // as Unknown without its raw id.
        this.value = new ValueObject(SampleType.getByOrdinal(valueType), valueString);
        this.statusFlags = ois.readInt();
    }

    /**
     * Compares by parsed value, so for Real the strings "1.50" and "1.5" both parse to 1.5 and
     * match. Different type ids return false at once. Only the argument's upgrade-sync flag is
     * checked, not this record's.
     */
    public boolean isNativeValueEqual(@NotNull CoreTrendRecord that) throws CJException {
        if (this.getValueType() != that.getValueType()) {
            return false;
        }
        if (that.isUpgradeSyncError()) {
            // Upgrade sync error records are compared as strings only.
            return this.getRawValue().equals(that.getRawValue());
        }
        switch (SampleType.getByOrdinal(this.getValueType())) {
            case Boolean:
                return this.getValueAsBoolean() == that.getValueAsBoolean();
            case BitString:
            // These types always compare unequal here, even when their raw strings match.
            case Any:
            case Event:
            case List:
                return false;
            case Enum:
                return this.getValueAsEnum() == that.getValueAsEnum();
            case Integer:
                return this.getValueAsInt() == that.getValueAsInt();
            case Null:
                return this.getRawValue().equals(that.getRawValue());
            case Real:
                // Plain float equality: two strings that both fail to parse give -1 on each side
                // and compare equal, while NaN never equals itself.
                return this.getValueAsReal() == that.getValueAsReal();
            case Unsigned:
                return this.getValueAsUns() == that.getValueAsUns();
            case Double:
                return this.getValueAsDouble() == that.getValueAsDouble();
            case LogStatus:
                return this.getValueAsLogStatus() == that.getValueAsLogStatus();
            case Failure:
                return this.getValueAsFailure() == that.getValueAsFailure();
            case TimeChange:
                return this.getValueAsTimeChange() == that.getValueAsTimeChange();
            case AlcStatus:
                return this.getValueAsAlcStatus() == that.getValueAsAlcStatus();
            // Reached for Unknown ids, including Reserved_Complex, whose id 14 maps to Unknown.
            default:
                throw new CJException("Unable to compare value due to unknown value type.");
        }
    }

    /**
     * Compares against a boxed Java value whose class must fit the type: Boolean for Boolean,
     * Integer for the int types, Float for Real and TimeChange, Double for Double. A mismatched
     * class raises ClassCastException, and a null argument fails on unboxing.
     */
    public boolean isNativeValueEqual(Object rawValue) throws CJException {
        if (isUpgradeSyncError()) {
            // Upgrade sync error records are compared as strings only.
            return this.getRawValue().equals(rawValue);
        }
        switch (SampleType.getByOrdinal(this.getValueType())) {
            case Boolean:
                return this.getValueAsBoolean() == (Boolean) rawValue;
            case BitString:
            case Any:
            case Event:
            case List:
                return false;
            case Enum:
                return this.getValueAsEnum() == (Integer) rawValue;
            case Integer:
                return this.getValueAsInt() == (Integer) rawValue;
            case Null:
                return this.getRawValue().equals(rawValue);
            case Real:
                // Uses the argument's equals with a boxed Float, so a Double argument such as 1.5d
                // returns false even though the record holds 1.5.
                return rawValue.equals(this.getValueAsReal());
            case Unsigned:
                return this.getValueAsUns() == (Integer) rawValue;
            case Double:
                return rawValue.equals(this.getValueAsDouble());
            case LogStatus:
                return this.getValueAsLogStatus() == (Integer) rawValue;
            case Failure:
                return this.getValueAsFailure() == (Integer) rawValue;
            case TimeChange:
                return this.getValueAsTimeChange() == (Float) rawValue;
            case AlcStatus:
                return this.getValueAsAlcStatus() == (Integer) rawValue;
            default:
                throw new CJException("Unable to compare value due to unknown value type.");
        }
    }

    /**
     * Covers sequence number, status flags, event, list, timestamp (to the second) and value.
     * readFromField, upgradeSyncError and filterDate are not compared.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CoreTrendRecord that = (CoreTrendRecord) o;

        if (sequenceNumber != that.sequenceNumber) return false;
        if (statusFlags != that.statusFlags) return false;
        if (event != null ? !event.equals(that.event) : that.event != null) return false;
        if (setOfValues != null ? !setOfValues.equals(that.setOfValues) : that.setOfValues != null) return false;

        //Timestamps are compared to the second, ignoring milliseconds
        if (TimeUnit.MILLISECONDS.toSeconds(timestamp.getTime()) !=
            TimeUnit.MILLISECONDS.toSeconds(that.timestamp.getTime())){
            // Reached when the whole-second counts differ. For example, 1000 ms and 1999 ms both
            // give 1 and pass, while 1999 ms and 2000 ms give 1 and 2 and fail.
            return false;
        }

        return value.equals(that.value);
    }

    public boolean isUpgradeSyncError() {
        return upgradeSyncError;
    }

    /**
     * Only for TimeChange samples: the stored value is read as seconds and turned into
     * milliseconds. A negative delta down to seven days is subtracted, which moves the timestamp
     * later. The timestamp field is changed in place and also returned.
     */
    public Date adjustTimeChangeSample() {
        if (value.getValueType() == SampleType.TimeChange) {
            float timeChangeDeltaInMillis =  (getValueAsTimeChange()*1000);
            if (timeChangeDeltaInMillis < 0 && timeChangeDeltaInMillis >= VALID_TIME_CHANGE_DELTA_IN_MILLISECONDS) {
                Instant instant = timestamp.toInstant();

                // Subtracting a negative amount adds: a value of -3.5 gives -3500 ms, which moves
                // the timestamp 3.5 seconds later.
                instant = instant.minusMillis((long)timeChangeDeltaInMillis);
                timestamp = new Date(instant.toEpochMilli());
            }
        }
        return timestamp;
    }
}
