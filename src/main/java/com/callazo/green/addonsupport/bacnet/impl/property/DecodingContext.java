/*
 * Pulls BACnet values off an ASN buffer for property types and service decoders. A pending context
 * tag number is held in `context`, where -1 means none. It is set by forContext or
 * getChoiceContext and used by the next read, after which most reads reset it to -1. Constructed
 * values are bracketed by open and close, which push and pop the enclosing context on a stack so
 * isClose can check for the matching closing tag. Each primitive has a BACnet wrapper form that
 * delegates to the matching property type and a raw form that reads the buffer directly;
 * CommException from the buffer is rethrown as EncodeDecodeException.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.api.service.RawDecoder;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.BACnetDouble;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetInteger;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.Month;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.YearRule;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateRuleImpl;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import gnu.trove.TIntStack;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

/**
 * Default {@link com.callazo.green.addonsupport.bacnet.service.ServiceDecoder} implementation, wrapping {@link com.callazo.green.comm.bacnet.protocol.ASNBuffer}.
 */
public class DecodingContext implements ServiceDecoder, RawDecoder {
    /**
     * Holds the context of each open constructed value, with the innermost on top; 5 is only the
     * starting capacity.
     */
    private final TIntStack contextStack = new TIntStack(5);
    protected final ASNBuffer buffer;

    /**
     * Context tag number expected by the next read; -1 means no context is pending.
     */
    protected int context = -1;

    public DecodingContext(@NotNull ASNBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Wraps the slice of data bounded by head and tail in a new buffer.
     */
    public DecodingContext(byte[] data, int head, int tail) {
        buffer = new ASNBuffer(data, head, tail);
    }

    public byte rawByte() throws EncodeDecodeException {
        try {
            return buffer.readByte();
        } catch (CommException e) {
            throw new EncodeDecodeException("Decode byte failed. ", e);
        }
    }

    /**
     * Moves the read cursor forward without decoding. The bound is the buffer length, so cursor
     * 10, size 5 and length 12 throws, because 12 < 15, instead of moving past the end.
     */
    public void skipBytes(final int size) throws EncodeDecodeException {
        final int readCursor = buffer.getReadCursor();
        if (buffer.getLength() < readCursor + size) {
            throw new EncodeDecodeException("Buffer size does not contain " + size + " bytes to skip. ");
        }
        buffer.setReadCursor(readCursor + size);
    }

    /**
     * Primitive types read straight from the current tag, through decodePrimitive when available.
     * Non-primitive types are wrapped in open and close, so the pending context applies to the
     * opening and closing tags around the nested value rather than to its first field.
     */
    @NotNull
    @Override
    public <P extends BACnetAny> P decode(@NotNull PropertyType<P> propType) throws EncodeDecodeException {
        if (propType.isPrimitive()) {
            if (propType instanceof PrimitivePropertyType) {
                return ((PrimitivePropertyType<P>) propType).decodePrimitive(this);
            } else {
                return propType.decode(this);
            }
        } else {
            open();
            final P result = propType.decode(this);
            close();
            return result;
        }
    }

    /**
     * Reads the context number of the next tag and stores it as pending, so the following read
     * expects that tag; the returned number lets a caller branch on which alternative follows.
     */
    public int getChoiceContext() throws EncodeDecodeException {
        try {
            context = buffer.getContext();
            return context;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    /**
     * Peeks at the next tag and returns its type, leaving the tag for the next read.
     */
    public int getNextTagType() throws EncodeDecodeException {
        try {
            buffer.peekTag();
            return buffer.getTagType();
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    /**
     * Sets the pending context and returns this so calls chain; for example,
     * forContext(2).unsigned() reads an unsigned value tagged with context 2.
     */
    @NotNull
    public DecodingContext forContext(int newContext) {
        this.context = newContext;
        return this;
    }

    public ASNBuffer getBuffer() {
        return buffer;
    }

    /**
     * Reads an opening tag for the pending context and pushes that context for the matching close.
     * It then clears the pending context so the nested content starts with none set.
     */
    public void open() throws EncodeDecodeException {
        try {
            buffer.decodeOpen(context);
            contextStack.push(context);
            context = -1;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    /**
     * Pops the context pushed by the matching open and reads its closing tag; open and close must
     * pair up in nesting order so each close checks the context its own open pushed.
     */
    public void close() throws EncodeDecodeException {
        try {
            context = contextStack.pop();
            buffer.decodeClose(context);
            context = -1;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    /**
     * Tests the next tag against the given number; the parameter shadows the field, so the pending
     * context is neither read nor changed.
     */
    public boolean isContext(int context) throws EncodeDecodeException {
        try {
            return buffer.isContext(context);
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    /**
     * True at the end of the buffer or when the next tag closes the innermost open value; with
     * nothing open, it checks against -1.
     */
    public boolean isClose() throws EncodeDecodeException {
        try {
            return !buffer.hasMore() || buffer.isClose(contextStack.size() == 0 ? -1 : contextStack.peek());
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    public void nil() throws EncodeDecodeException {
        try {
            buffer.decodeNull(context);
            context = -1;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @NotNull
    public BACnetBitString bitString() throws EncodeDecodeException {
        return BitStringPropertyType.instance.decodePrimitive(this);
    }

    @NotNull
    public boolean[] bitStringAsBooleans() throws EncodeDecodeException {
        try {
            final boolean[] result = buffer.decodeBitStringAsBoolArray(context);
            context = -1;
            return result;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }


    /**
     * Wrapper readers delegate to the property type's decodePrimitive, which reads back through
     * this decoder, and clear the pending context again afterwards.
     */
    @NotNull
    public BACnetBoolean bool() throws EncodeDecodeException {
        final BACnetBoolean result = BooleanPropertyType.instance.decodePrimitive(this);
        context = -1;
        return result;
    }

    public boolean boolAsBoolean() throws EncodeDecodeException {
        try {
            final boolean result = buffer.decodeBoolean(context);
            context = -1;
            return result;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }


    @NotNull
    public BACnetDate date() throws EncodeDecodeException {
        final BACnetDate result = DatePropertyType.instance.decodePrimitive(this);
        context = -1;
        return result;
    }

    /**
     * Decodes the raw date bytes and loads them into a CJDateContent through fromASN.
     */
    public CJDateContent dateAsCJDateContent() throws EncodeDecodeException {
        final CJDateContent dc = new CJDateContent();
        dc.fromASN(dateAsBytes());
        return dc;
    }

    /**
     * Turns the four date bytes (year offset, month, day, day of week) into a DateRule, mapping
     * special values to rules with a placeholder 1 in the numeric field. For example, bytes 124,
     * 13, 32, 255 give the fixed year 2024, month rule ODD with month 1, day rule LAST_OF_MONTH
     * with day 1, and no day of week.
     */
    @NotNull
    public DateRule dateAsDateRule() throws EncodeDecodeException {
        YearRule yearRule = YearRule.FIXED;
        MonthRule monthRule = MonthRule.FIXED;
        DayRule dayRule = DayRule.FIXED;
        final byte[] dateDataArray = dateAsBytes();

        int year = dateDataArray[0] & 0xFF;
        int month = dateDataArray[1] & 0xFF;
        int day = dateDataArray[2] & 0xFF;
        int dow = dateDataArray[3] & 0xFF;

        if (year == 0xFF) {
            yearRule = YearRule.ANY;
        }
        // The 1900 offset is added even for ANY, so 0xFF becomes 2155; that year is still used
        // below to check the day count.
        year += 1900;

        switch (month) {
            case 13:
                monthRule = MonthRule.ODD;
                month = 1;
                break;
            case 14:
                monthRule = MonthRule.EVEN;
                month = 1;
                break;
            case 255:
                monthRule = MonthRule.ANY;
                month = 1;
                break;
            default:
                // Checked here because month feeds LocalDate.of in the day check, which accepts
                // only 1 to 12.
                if (month < 1 || month > 12) {
                    throw new EncodeDecodeException("Invalid Month value", new BACnetException(ErrorClasses.property, ErrorCodes.valueOutOfRange, "Invalid Month value"));
                }
        }
        switch (day) {
            case 32:
                dayRule = DayRule.LAST_OF_MONTH;
                day = 1;
                break;
            case 33:
                dayRule = DayRule.ODD_DAY_OF_MONTH;
                day = 1;
                break;
            case 34:
                dayRule = DayRule.EVEN_DAY_OF_MONTH;
                day = 1;
                break;
            case 255:
                dayRule = DayRule.ANY;
                day = 1;
                break;
            default:
                // The day range depends on year and month, so 29 passes for February 2024 but
                // fails for February 2023.
                if (day < 1 || day > LocalDate.of(year, month, 1).lengthOfMonth()) {
                    throw new EncodeDecodeException("Invalid Day value", new BACnetException(ErrorClasses.property, ErrorCodes.valueOutOfRange, "Invalid Day value"));
                }
        }
        DayOfWeek dayOfWeek = null;
        // 255 leaves the day of week null; any other value goes through DayOfWeek.getForNum.
        if (dow != 255) {
            dayOfWeek = DayOfWeek.getForNum(dow);
        }
        try {
            return new DateRuleImpl(yearRule, year, monthRule, Month.getForNum(month), dayRule, day, dayOfWeek);
        } catch (IllegalArgumentException exception) {
            throw new EncodeDecodeException("Date value is invalid.",
                    new BACnetException(ErrorClasses.property, ErrorCodes.valueOutOfRange, "Date value is invalid."));
        }

    }

    @NotNull
    public byte[] dateAsBytes() throws EncodeDecodeException {
        try {
            final byte[] result = buffer.decodeDate(context);
            context = -1;
            return result;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }


    @NotNull
    public BACnetDouble doubleReal() throws EncodeDecodeException {
        final BACnetDouble result = DoublePropertyType.instance.decodePrimitive(this);
        context = -1;
        return result;
    }

    public double doubleRealAsDouble() throws EncodeDecodeException {
        try {
            final double result = buffer.decodeDouble(context);
            context = -1;
            return result;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }


    @NotNull
    public BACnetEnumerated enumerated() throws EncodeDecodeException {
        final BACnetEnumerated result = EnumeratedPropertyType.instance.decodePrimitive(this);
        context = -1;
        return result;
    }

    /**
     * The enumerated and unsigned numeric variants convert the raw content bytes as unsigned; the
     * integer variants pass signed = true.
     */
    public short enumeratedAsShort() throws EncodeDecodeException {
        final short result = convertToShort(enumeratedAsBytes(), false);
        context = -1;
        return result;
    }

    public int enumeratedAsInt() throws EncodeDecodeException {
        final int result = convertToInt(enumeratedAsBytes(), false);
        context = -1;
        return result;
    }

    public long enumeratedAsLong() throws EncodeDecodeException {
        final long result = convertToLong(enumeratedAsBytes(), false);
        context = -1;
        return result;
    }

    public byte[] enumeratedAsBytes() throws EncodeDecodeException {
        try {
            final byte[] result = buffer.decodeEnumeratedAsByteArray(context);
            context = -1;
            return result;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }


    @NotNull
    public BACnetInteger integer() throws EncodeDecodeException {
        final BACnetInteger result = IntegerPropertyType.instance.decodePrimitive(this);
        context = -1;
        return result;
    }

    public short integerAsShort() throws EncodeDecodeException {
        final short result = convertToShort(integerAsBytes(), true);
        context = -1;
        return result;
    }

    public int integerAsInt() throws EncodeDecodeException {
        final int result = convertToInt(integerAsBytes(), true);
        context = -1;
        return result;
    }

    public long integerAsLong() throws EncodeDecodeException {
        final long result = convertToLong(integerAsBytes(), true);
        context = -1;
        return result;
    }

    public byte[] integerAsBytes() throws EncodeDecodeException {
        try {
            final byte[] result = buffer.decodeIntegerAsByteArray(context);
            context = -1;
            return result;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }


    @NotNull
    public BACnetOctetString octetString() throws EncodeDecodeException {
        final BACnetOctetString result = OctetStringPropertyType.instance.decodePrimitive(this);
        context = -1;
        return result;
    }

    @NotNull
    public byte[] octetStringAsBytes() throws EncodeDecodeException {
        try {
            final byte[] result = buffer.decodeOctetString(context);
            context = -1;
            return result;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }



    @NotNull
    public BACnetObjectIdentifier objectId() throws EncodeDecodeException {
        final BACnetObjectIdentifier result = ObjectIdentifierPropertyType.instance.decodePrimitive(this);
        context = -1;
        return result;
    }
    public int objectIdAsInt() throws EncodeDecodeException {
        try {
            final int result = buffer.decodeObjectId(context);
            context = -1;
            return result;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }


    @NotNull
    public BACnetReal real() throws EncodeDecodeException {
        final BACnetReal result = RealPropertyType.instance.decodePrimitive(this);
        context = -1;
        return result;
    }

    public float realAsFloat() throws EncodeDecodeException {
        try {
            final float result = buffer.decodeReal(context);
            context = -1;
            return result;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }


    @NotNull
    public BACnetString string() throws EncodeDecodeException {
        final BACnetString result = StringPropertyType.instance.decodePrimitive(this);
        context = -1;
        return result;
    }

    @NotNull
    public String stringAsString() throws EncodeDecodeException {
        try {
            final String result = buffer.decodeCharacterString(context);
            context = -1;
            return result;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }


    @NotNull
    public BACnetTime time() throws EncodeDecodeException {
        final BACnetTime result = TimePropertyType.instance.decodePrimitive(this);
        context = -1;
        return result;
    }

    public CJTimeContent timeAsCJTimeContent() throws EncodeDecodeException {
        final CJTimeContent tc = new CJTimeContent();
        tc.fromASN(timeAsBytes());
        return tc;
    }

    @NotNull
    public byte[] timeAsBytes() throws EncodeDecodeException {
        try {
            final byte[] result = buffer.decodeTime(context);
            context = -1;
            return result;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }


    @NotNull
    public BACnetUnsigned unsigned() throws EncodeDecodeException {
        final BACnetUnsigned result = UnsignedPropertyType.instance.decodePrimitive(this);
        context = -1;
        return result;
    }

    public short unsignedAsShort() throws EncodeDecodeException {
        final short result = convertToShort(unsignedAsBytes(), false);
        context = -1;
        return result;
    }

    /**
     * No reset is needed here because unsignedAsBytes has already cleared the pending context.
     */
    public int unsignedAsInt() throws EncodeDecodeException {
        return convertToInt(unsignedAsBytes(), false);
    }

    public long unsignedAsLong() throws EncodeDecodeException {
        return convertToLong(unsignedAsBytes(), false);
    }

    public byte[] unsignedAsBytes() throws EncodeDecodeException {
        try {
            final byte[] result = buffer.decodeUnsignedAsByteArray(context);
            context = -1;
            return result;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }


    /**
     * Builds a big-endian short from at most the first two bytes. In signed mode the first byte
     * keeps its sign, so {0xFF} gives -1 signed but 255 unsigned. Longer input uses its leading
     * bytes: {0x01, 0x02, 0x03} gives 258. Signed mode reads bytes[0] unconditionally, so an empty
     * array throws ArrayIndexOutOfBoundsException, while unsigned mode returns 0.
     */
    public short convertToShort(byte[] bytes, boolean signed) {
        short value = 0;
        int length = Math.min(bytes.length, 2);
        int i = 0;
        if (signed) {
            byte b = bytes[i++];
            value |= b << ((--length) << 3);
        }
        for (--length; length >= 0; --length) {
            value |= (bytes[i++] & 0xff) << (length << 3);
        }
        return value;
    }

    /**
     * The int and long conversions delegate to the static ASNBuffer helpers with the same signed
     * flag.
     */
    public int convertToInt(byte[] bytes, boolean signed) {
        return ASNBuffer.convertToInt(bytes, signed);
    }

    public long convertToLong(byte[] bytes, boolean signed) {
        return ASNBuffer.convertToLong(bytes, signed);
    }

    @NotNull
    public BACnetAny anyPrimitive() throws EncodeDecodeException {
        return AnyPrimitivePropertyType.instance.decodePrimitive(this);
    }

    /**
     * Skips the next value tagged with the pending context without decoding it, then clears the
     * context.
     */
    @NotNull
    public void skipContext() throws EncodeDecodeException {
        try {
            buffer.skipContext(context);
            context = -1;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }
}
