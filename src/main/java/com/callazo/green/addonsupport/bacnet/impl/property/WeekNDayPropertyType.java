/*
 * Packs a BACnetWeekNDay into a three-byte octet string of month, week and day of week, and
 * unpacks it again. Each byte is either a fixed number or a reserved code standing for a rule. The
 * code 255 means any for all three bytes, 13 and 14 mean odd and even months, and 6 to 9 mean the
 * last through fourth-to-last week. fromASN turns codes into rule enums, and the three get*Byte
 * helpers reverse that mapping when encoding.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetWeekNDay;
import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.WeekRule;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class WeekNDayPropertyType extends PrimitivePropertyType<BACnetWeekNDay>
{
    public static final WeekNDayPropertyType instance = new WeekNDayPropertyType();

    private WeekNDayPropertyType()
    {
    }

    @Override
    public BACnetWeekNDay decodePrimitive(DecodingContext decode) throws EncodeDecodeException
    {
        return fromASN(decode.octetStringAsBytes());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetWeekNDay value) throws EncodeDecodeException
    {
        encode.octetStringAsArray(toASN(value));
    }

    private BACnetWeekNDay fromASN(byte[] bytes)
    {
        // Bytes are masked with 0xFF so that 255 is read as 255 rather than -1, which lets it
        // match the case labels below.
        int month = bytes[0] & 0xFF;
        int week = bytes[1] & 0xFF;
        int dayOfWeek = bytes[2] & 0xFF;

        MonthRule monthRule = MonthRule.FIXED;
        // Any month byte other than 13, 14 or 255 leaves the rule FIXED, and the byte is kept as
        // the month number.
        switch (month)
        {
            case 13: monthRule = MonthRule.ODD; break;
            case 14: monthRule = MonthRule.EVEN; break;
            case 255: monthRule = MonthRule.ANY; break;
        }
        // When a rule replaces the number, the number is set to a placeholder of 1, so the value
        // built always has a usable number; encoding ignores that number for non-FIXED rules.
        if (monthRule != MonthRule.FIXED) month = 1;

        WeekRule weekRule = WeekRule.FIXED;
        switch (week)
        {
            case 6: weekRule = WeekRule.LAST; break;
            case 7: weekRule = WeekRule.SECOND_TO_LAST; break;
            case 8: weekRule = WeekRule.THIRD_TO_LAST; break;
            case 9: weekRule = WeekRule.FOURTH_TO_LAST; break;
            case 255: weekRule = WeekRule.ANY; break;
        }
        if (weekRule != WeekRule.FIXED) week = 1;

        // Only 255 is special for the day of week; for example, 3 stays FIXED and is looked up
        // through DayOfWeek.getForNum.
        AnyRule dayOfWeekRule = dayOfWeek == 255 ? AnyRule.ANY : AnyRule.FIXED;
        if (dayOfWeekRule == AnyRule.ANY) dayOfWeek = 1;

        return new BACnetWeekNDay(monthRule, month, weekRule, week, dayOfWeekRule, DayOfWeek.getForNum(dayOfWeek));
    }

    private byte[] toASN(BACnetWeekNDay value) throws EncodeDecodeException
    {
        // The byte order must be month, week, day of week to match the indexes that fromASN reads.
        return new byte[]
                {
                        getMonthByte(value),
                        getWeekByte(value),
                        getDayOfWeekByte(value),
                };
    }

    private byte getMonthByte(BACnetWeekNDay value) throws EncodeDecodeException
    {
        switch (value.getMonthRule())
        {
            case ANY: return (byte)255;
            // A FIXED month is written as its number cast to a byte, and the cast keeps only the
            // low eight bits.
            case FIXED: return (byte)value.getMonthNumber();
            case EVEN: return (byte)14;
            case ODD: return (byte)13;
        }
        // This line is reached only when the rule matches none of the cases above, since each of
        // those cases returns.
        throw new EncodeDecodeException("Unhandled rule of " + value.getMonthRule(), new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType, "Unhandled rule of " + value.getMonthRule()));
    }

    private byte getWeekByte(BACnetWeekNDay value) throws EncodeDecodeException
    {
        switch (value.getWeekRule())
        {
            case ANY: return (byte)255;
            case FIXED: return (byte)value.getWeekNumber();
            case LAST: return (byte)6;
            case SECOND_TO_LAST: return (byte)7;
            case THIRD_TO_LAST : return (byte)8;
            case FOURTH_TO_LAST: return (byte)9;
        }
        throw new EncodeDecodeException("Unhandled rule of " + value.getWeekRule(), new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType, "Unhandled rule of " + value.getWeekRule()));
    }

    private byte getDayOfWeekByte(BACnetWeekNDay value) throws EncodeDecodeException
    {
        switch (value.getDayOfWeekRule())
        {
            case ANY: return (byte)255;
            case FIXED: return (byte) value.getDayOfWeek().getNum();
        }
        throw new EncodeDecodeException("Unhandled rule of " + value.getDayOfWeekRule(), new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType, "Unhandled rule of " + value.getDayOfWeekRule()));
    }
}
