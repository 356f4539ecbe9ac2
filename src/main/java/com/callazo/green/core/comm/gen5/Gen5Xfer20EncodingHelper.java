/*
 * Encodes one property group for a full read request: first the path, then the property ids
 * bracketed by context tag 2, but only when the group has properties. Last comes a true recurse
 * flag under tag 3, only when recursion is requested; an absent tag 3 means no recursion.
 */
package com.callazo.green.core.comm.gen5;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

import java.util.List;

public class Gen5Xfer20EncodingHelper {
    public static void encodeGen5PropertyGroup(ASNBuffer buffer, Gen5PropertyGroup gen5PropertyGroup) throws CommException {
        List<Gen5Property> gen5Properties = gen5PropertyGroup.getGen5Properties();
        gen5PropertyGroup.encodePath(buffer);
        if (!gen5Properties.isEmpty()) {
            buffer.encodeOpen(Gen5Constants.CONTEXT_GROUP_PROPERTY_REFS);
            for (Gen5Property gen5Property : gen5Properties) {
                gen5Property.encodeId(buffer);
            }
            buffer.encodeClose(Gen5Constants.CONTEXT_GROUP_PROPERTY_REFS);
        }
        if (gen5PropertyGroup.isRecursiveRequest())
            buffer.encodeBoolean(Gen5Constants.CONTEXT_GROUP_RECURSE, true);
    }
}
