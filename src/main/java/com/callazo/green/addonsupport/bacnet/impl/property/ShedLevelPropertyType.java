/*
 * Reads and writes a BACnetShedLevel, which holds one of a percent, a level or an amount. The
 * context tag carries the choice: 0 and 1 both hold an unsigned value and differ only in tag,
 * while 2 holds a real. Decode switches on the choice context and encode switches on the value's
 * choice enum, so the two switches must keep the same mapping from tag to choice.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetShedLevel;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class ShedLevelPropertyType implements PropertyType<BACnetShedLevel> {

    public static final ShedLevelPropertyType instance = new ShedLevelPropertyType();

    // use the singleton instance instead; don't instantiate
    private ShedLevelPropertyType() {
    }

    @NotNull
    @Override
    public BACnetShedLevel decode(@NotNull Decoder decoder) throws EncodeDecodeException {
        // Each case reads its value under its own tag, so the number passed to forContext matches
        // the case label.
        switch (decoder.getChoiceContext()) {
            case 0:
                BACnetUnsigned percent = decoder.forContext(0).decode(BACnetPropertyTypes.unsigned);
                // Percent and level share the unsigned constructor, and the boolean tells them
                // apart: true for percent under context 0, false for level under context 1.
                return new BACnetShedLevel(percent, true);
            case 1:
                BACnetUnsigned level = decoder.forContext(1).decode(BACnetPropertyTypes.unsigned);
                return new BACnetShedLevel(level, false);
            case 2:
                BACnetReal amount = decoder.forContext(2).decode(BACnetPropertyTypes.real);
                // The real-valued constructor needs no flag, because the real type alone marks the
                // amount choice.
                return new BACnetShedLevel(amount);
            default:
                throw new EncodeDecodeException("Unexpected context: " + decoder.getChoiceContext(), new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType,
                        "Unexpected context:" + decoder.getChoiceContext()));
        }
    }

    @Override
    public void encode(@NotNull Encoder encoder, @NotNull BACnetShedLevel bacnetShedLevel) throws EncodeDecodeException {
        // For example, a percent of 50 goes out as unsigned 50 under context 0, and decode then
        // rebuilds it with the true flag.
        switch (bacnetShedLevel.getChoice()) {
            case percentChoice:
                encoder.forContext(0).encode(BACnetPropertyTypes.unsigned, bacnetShedLevel.getPercent());
                break;
            case levelChoice:
                encoder.forContext(1).encode(BACnetPropertyTypes.unsigned, bacnetShedLevel.getLevel());
                break;
            case amountChoice:
                encoder.forContext(2).encode(BACnetPropertyTypes.real, bacnetShedLevel.getAmount());
                break;
            // Any choice outside the three is refused with an invalidDataType error.
            default:
                throw new EncodeDecodeException("Unexpected context:" + bacnetShedLevel.getChoice(),
                        new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType,
                                "Unexpected context:" + bacnetShedLevel.getChoice()));
        }
    }
}
