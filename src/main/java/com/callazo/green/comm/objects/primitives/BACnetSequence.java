package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.commbase.api.CommException;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * An ordered group of encodables wrapped in opening and closing tags of this sequence's context.
 */
public class BACnetSequence extends AbstractEncodable {

    private Encodable[] encodableSequence;

    /**
     * Creates a new BACnetSequence object with the default context value.
     * @param encodableSequence Sequence of encodables that make up this sequence.
     */
    public BACnetSequence(@NotNull Encodable... encodableSequence)
    {
        super();
        // Keeps the caller's array as it is, so later changes to its elements show in encoding.
        setItems(encodableSequence);
    }

    /**
     * Creates a new Sequence object.
     * @param context Context value for the sequence
     * @param writable Whether it is writable by the user
     * @param encodableSequence The encodables that make up this sequence.
     */
    public BACnetSequence(int context, boolean writable, @NotNull Encodable... encodableSequence)
    {
        super(context, writable);
        setItems(encodableSequence);
    }

    public Encodable[] getItems()
    {
        return encodableSequence;
    }

    public void setItems(Encodable... items)
    {
        this.encodableSequence = items;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside the array.
     */
    public Encodable getItem(int i)
    {
        return encodableSequence[i];
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException
    {
        buf.encodeOpen(getContext());
        // Members are written in array order; the decoder depends on the same order.
        for (Encodable encodable : encodableSequence) encodable.encodeProperty(buf);
        buf.encodeClose(getContext());
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException
    {
        buf.decodeOpen(getContext());
        for (Encodable encodable : encodableSequence) {
            // A member is decoded when the next tag matches its context or when it is untagged
            // (-1); otherwise it is skipped if optional.
            if(encodable.getContext() == buf.getContext() || encodable.getContext() == -1)
                encodable.decodeProperty(buf);
            else if(!encodable.isOptional())
                throw new BACnetRejectException(BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER, "This Sequence is missing entries that re non-optional in the encoding.");

        }
        // Any unconsumed entries before the closing tag will make the close fail.
        buf.decodeClose(getContext());
    }

    @Override
    public String toString()
    {
        return "SEQ:{"+ StringUtils.join(encodableSequence,",")+"}";
    }
}
