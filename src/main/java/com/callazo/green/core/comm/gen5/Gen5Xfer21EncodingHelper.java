/*
 * Encodes a property group into an ASN buffer: the group writes its own path, then every property
 * write goes inside context tag 2, then any children go inside context tag 3.
 */
package com.callazo.green.core.comm.gen5;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

import java.util.List;

public class Gen5Xfer21EncodingHelper {

    public static void encodeGen5PropertyGroup(ASNBuffer buffer, Gen5PropertyGroup gen5PropertyGroup) throws CommException {

        List<Gen5Property> gen5Properties = gen5PropertyGroup.getGen5Properties();

        // path
        gen5PropertyGroup.encodePath(buffer);

        // property writes
        buffer.encodeOpen(2);
        // The tag 2 wrapper is written even when the list is empty, giving an open tag followed
        // directly by a close tag.
        for (Gen5Property gen5Property : gen5Properties) {
            encodeGen5PropertyWrite(buffer, gen5Property);
        }
        buffer.encodeClose(2);

        // children
        if (gen5PropertyGroup.hasChildren()) {
            // Unlike the properties, the tag 3 section is left out entirely when the group has no
            // children.
            buffer.encodeOpen(3);
            for (Gen5Child child : gen5PropertyGroup.getChildren()) {
                encodeGen5Child(child, buffer);
            }
            buffer.encodeClose(3);
        }
    }

    private static void encodeGen5Child(Gen5Child child, ASNBuffer buffer) throws CommException {
        buffer.encodeUnsigned(-1, child.getId());
        buffer.encodeCharacterString(-1, child.getName(), (byte) 0);
        // The definition is optional and gets context tag 0 only when present.
        if (child.getDefinition() != null)
            buffer.encodeCharacterString(0, child.getDefinition(), (byte) 0);
    }


    public static void encodeGen5PropertyWrite(ASNBuffer buffer, Gen5Property gen5Property) throws CommException {
        // id
        buffer.encodeOpen(0);
        gen5Property.encodeId(buffer);
        buffer.encodeClose(0);

        // data
        buffer.encodeOpen(1);
        // The data goes in through writeBytes rather than an encode call, so it lands between the
        // tag 1 markers exactly as the property supplies it.
        buffer.writeBytes(gen5Property.getData());
        buffer.encodeClose(1);

    }

}
