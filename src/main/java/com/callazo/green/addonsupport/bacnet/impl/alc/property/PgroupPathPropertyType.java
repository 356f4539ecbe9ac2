/*
 * Reads and writes a PgroupPath as a two-way choice: context tag 1 carries a path given as a
 * character string, and context tag 0 carries a binary path given as a list of unsigned values.
 * Decoding picks the branch from the incoming choice tag, and encoding picks it from the value's
 * isBinary flag.
 */
package com.callazo.green.addonsupport.bacnet.impl.alc.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.impl.alc.data.PgroupPath;
import com.callazo.green.addonsupport.bacnet.impl.property.ListPropertyType;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class PgroupPathPropertyType implements PropertyType<PgroupPath> {
    public static final PgroupPathPropertyType instance = new PgroupPathPropertyType();

    private PgroupPathPropertyType() {
    }

    @Override
    @NotNull
    public PgroupPath decode(@NotNull Decoder decoder) throws EncodeDecodeException {
        // Only tag 1 selects the string form. Every other choice tag takes the else branch and is
        // decoded as the context-0 unsigned list.
        if (decoder.getChoiceContext() == 1) {
            BACnetString name = decoder.forContext(1).decode(BACnetPropertyTypes.string);
            return new PgroupPath(name.getValue());
        } else {
            BACnetList<BACnetUnsigned> binaryPathList = decoder.forContext(0).decode(
                    ListPropertyType.instanceOf(BACnetPropertyTypes.unsigned));
            return new PgroupPath(binaryPathList);
        }
    }

    @Override
    public void encode(@NotNull Encoder encoder, @NotNull PgroupPath value) throws EncodeDecodeException {
        // Binary paths go out under tag 0 and named paths under tag 1, mirroring decode, so a
        // decoded path is written back under the same tag it arrived with.
        if (value.isBinary()) {
            encoder.forContext(0).encode(ListPropertyType.instanceOf(BACnetPropertyTypes.unsigned),
                    value.getBinaryPathList());
        } else {
            encoder.forContext(1).encode(BACnetPropertyTypes.string, value.getPathString());
        }
    }

}
