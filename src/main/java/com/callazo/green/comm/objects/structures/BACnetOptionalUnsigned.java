/*
 * Holds an unsigned value that may be absent, writing NULL in its place and reading either form
 * back. With a context other than -1, the value is wrapped in opening and closing tags of that
 * number; with -1 it is written bare.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.objects.primitives.AbstractEncodable;
import com.callazo.green.commbase.api.CommException;

import java.util.Optional;

/**
 * An unsigned value that is encoded as NULL when absent.
 */
public class BACnetOptionalUnsigned extends AbstractEncodable {
    /**
     * Starts empty, so a new instance encodes as NULL until setValueUnsigned or decodeProperty
     * supplies a number.
     */
    Optional<Integer> optionalValue = Optional.empty();

    public BACnetOptionalUnsigned(){}
    public BACnetOptionalUnsigned(int context, boolean writable){
        super(context,writable);
    }


    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException {
        if (context != -1) buf.encodeOpen(context);
        if (optionalValue.isPresent()){
            buf.encodeUnsigned(-1,optionalValue.get());
        } else {
            // Encode NULL
            buf.encodeNull(-1);
        }
        if (context != -1) buf.encodeClose(context);
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException {
        if (context != -1) buf.decodeOpen(context);
        // Looks at the next tag so the branch can choose the decoder. Tag type 0 is read as NULL
        // and empties the value; any other tag type is decoded as an unsigned.
        buf.peekTag();
        // tag type 0 is NULL
        if (buf.isTagType((byte) 0)){
            buf.decodeNull(-1);
            optionalValue = Optional.empty();
        } else {
            int value = buf.decodeUnsigned(-1);
            optionalValue = Optional.of(value);
        }
        if (context != -1) buf.decodeClose(context);
    }

    public void setValueUnsigned(int value){
        optionalValue = Optional.of(value);
    }

    public void setValueNull(){
        optionalValue = Optional.empty();
    }

    public Optional<Integer> getOptionalValue() {
        return optionalValue;
    }
}
