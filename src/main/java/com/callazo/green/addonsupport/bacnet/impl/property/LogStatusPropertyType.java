/*
 * Converts a log status to and from a three-bit bit string. Bit 0 is log disabled, bit 1 is buffer
 * purged and bit 2 is log interrupted. Decode reads a bit string and hands it to getValue, while
 * encode writes the status's own bit string form. The class implements PropertyType directly but
 * reports itself as primitive.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetLogStatus;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class LogStatusPropertyType implements PropertyType<BACnetLogStatus>
{
    public final static LogStatusPropertyType instance = new LogStatusPropertyType();

    @Override
    public boolean isPrimitive()
    {
        // Returning true marks this type as primitive to any code that consults isPrimitive.
        return true;
    }

    @NotNull
    @Override
    public BACnetLogStatus decode(@NotNull Decoder decoder) throws EncodeDecodeException
    {
        BACnetBitString value = decoder.decode(BACnetPropertyTypes.bitString);
        // Decoding delegates to getValue, so the bit-to-flag mapping lives in one place.
        return getValue(value);

    }

    @Override
    public void encode(@NotNull Encoder encoder, @NotNull BACnetLogStatus logStatus) throws EncodeDecodeException
    {
        // Encode relies on asBitString to produce the same bit positions that getValue reads back.
        encoder.encode(BitStringPropertyType.instance, logStatus.asBitString());
    }

    /**
     * getValue is public, so a bit string decoded elsewhere can be turned into a log status. It
     * reads indexes 0 through 2 directly, without checking the string's length first.
     */
    public BACnetLogStatus getValue(BACnetBitString bitString)
    {
        BACnetLogStatus returnValue;
        boolean logDisabled;
        boolean bufferPurged;
        boolean logInterrupted;

        // Need to get the status flags the right way round [0] is the left [1] is the centre and [2] is the right
        logDisabled = bitString.getBit(0);
        // Each index maps to one flag in constructor order. For example, bits true, false, true
        // give a status that is disabled and interrupted but not purged.
        bufferPurged = bitString.getBit(1);
        logInterrupted = bitString.getBit(2);

        returnValue = new BACnetLogStatus(logDisabled, bufferPurged, logInterrupted);
        return returnValue;
    }
}
