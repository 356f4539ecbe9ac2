/*
 * Writes BACnet values into an ASNBuffer through a fluent API, where each call appends one item
 * and returns the same context. A caller sets a pending tag with forContext and then calls a
 * writer; the writer passes that tag to the buffer and resets it to -1. Constructed values are
 * bracketed by open and close, which keep their tag numbers on a stack so that nested closes match
 * their opens. Typed writers route through the matching PropertyType, which calls back into the
 * raw writers. Element and octet-string encoders fill separate buffers whose bytes are later
 * copied in.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.api.service.RawEncoder;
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
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;
import com.callazo.green.addonsupport.bacnet.service.ElementEncoder;
import com.callazo.green.addonsupport.bacnet.service.OctetStringEncoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import gnu.trove.TIntStack;

import java.nio.ByteBuffer;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EncodingContext implements ServiceEncoder, RawEncoder
{
    /**
     * Supplies the character-string encoding and is handed to each element encoder; several
     * constructors leave it null, and then getStringEncoding falls back to 0.
     */
    private final Context commContext;
    /**
     * Tag numbers of constructed values that were opened but not yet closed, innermost on top;
     * open pushes and close pops, so calls must be balanced for each closing tag to match its
     * opener.
     */
    private final TIntStack contextStack = new TIntStack(5);

    protected final ASNBuffer buffer;
    /**
     * Tag for the next item written; -1 means no context tag. forContext sets it and each writer
     * clears it after use, so a tag never carries over to a following value.
     */
    protected int context = -1;

    /**
     * Writes into the caller's buffer with no Context, so strings use encoding 0.
     */
    @SuppressWarnings("unused")
    public EncodingContext(ASNBuffer buffer)
    {
        commContext = null;
        this.buffer = buffer;
    }

    /**
     * Starts with a new ASNBuffer of its own and no Context.
     */
    public EncodingContext()
    {
        commContext = null;
        this.buffer = new ASNBuffer(50);
    }

    public EncodingContext(Context context)
    {
        this(context, new ASNBuffer(50));
    }

    /**
     * Main constructor; the other Context-taking constructor delegates here with a new buffer.
     */
    public EncodingContext(Context context, ASNBuffer buffer)
    {
        this.commContext = context;
        this.buffer = buffer;
    }

    /**
     * Builds a new ASNBuffer over the given array between head and tail, with no Context.
     */
    public EncodingContext(byte[] data, int head, int tail)
    {
        commContext = null;
        buffer = new ASNBuffer(data, head, tail);
    }

    public ASNBuffer getBuffer()
    {
        return buffer;
    }

    /**
     * Gives the buffer's getData array; asByteBuffer wraps that same result.
     */
    @Override
    public byte[] asBytes()
    {
        return getBuffer().getData();
    }

    @Override
    public ByteBuffer asByteBuffer()
    {
        return ByteBuffer.wrap(asBytes());
    }

    @Override
    public int size()
    {
        return getBuffer().getLength();
    }

    /**
     * Entry point used by property types for nested fields. Example:
     * forContext(2).encode(DoublePropertyType.instance, d) takes the primitive branch,
     * DoublePropertyType calls doubleRealAsDouble, and the buffer receives encodeDouble(2, value)
     * before context drops back to -1.
     */
    @Override
    public <P extends BACnetAny> void encode(@NotNull PropertyType<P> propType, @Nullable P value)
            throws EncodeDecodeException
    {
        // Primitive values are written as a single tagged item, so the pending tag goes straight
        // to the writer without an open/close pair.
        if (propType.isPrimitive())
        {
            // Primitive types are encoded directly, skipping the PropertyType's generic encode call.
            if (propType instanceof PrimitivePropertyType)
            {
                ((PrimitivePropertyType<P>) propType).encodePrimitive(this, value);
            }
            else
            {
                // Fall back to the default encode for a primitive type that is not a PrimitivePropertyType.
                propType.encode(this, value);
            }
        }
        else
        {
            // Complex values become a constructed item: open uses the pending tag as the opening
            // tag and clears it, so inner fields start untagged unless they call forContext
            // themselves. Example: forContext(0) with a complex value gives encodeOpen(0), the
            // inner fields, then encodeClose(0).
            open();
            // A null complex value still produces an empty open/close pair under the pending tag.
            if (value != null)
            {
                propType.encode(this, value);
            }
            close();
        }
    }

    /**
     * Only records the tag; nothing is written until the next writer or open uses it, and a second
     * forContext before then replaces the first.
     */
    @Override
    @NotNull
    public EncodingContext forContext(int newContext)
    {
        context = newContext;
        return this;
    }

    @Override
    @NotNull
    public EncodingContext open() throws EncodeDecodeException
    {
        try
        {
            // The buffer is written before the push, so if encodeOpen throws, the stack and the
            // pending tag stay unchanged.
            buffer.encodeOpen(context);
            contextStack.push(context);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            // Buffer errors arrive as CommException and are rethrown as EncodeDecodeException with
            // the same message and cause, the pattern every raw writer below follows.
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext close() throws EncodeDecodeException
    {
        try
        {
            // The closing tag comes from the stack, and any pending forContext value is discarded.
            // With opens for tags 0 and then 1, the first close writes 1 and the second writes 0.
            context = contextStack.pop();
            buffer.encodeClose(context);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext nil() throws EncodeDecodeException
    {
        try
        {
            // Writes a null item under the pending tag, then clears it like every raw writer.
            buffer.encodeNull(context);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext bitString(@NotNull BACnetBitString bacnetBitString) throws EncodeDecodeException
    {
        BitStringPropertyType.instance.encodePrimitive(this, bacnetBitString);
        return this;
    }

    @Override
    @NotNull
    public EncodingContext bitStringAsBooleans(@NotNull boolean[] bits) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeBitString(context, bits);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext bool(@NotNull BACnetBoolean bacnetBoolean) throws EncodeDecodeException
    {
        BooleanPropertyType.instance.encodePrimitive(this, bacnetBoolean);
        return this;
    }

    @Override
    @NotNull
    public EncodingContext boolAsBoolean(boolean value) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeBoolean(context, value);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    /**
     * Typed writers like this one pass the wrapper to its property type, which writes through this
     * context; clearing context afterwards spends the tag even if the property type wrote nothing.
     */
    @Override
    @NotNull
    public EncodingContext date(@NotNull BACnetDate bacnetDate) throws EncodeDecodeException
    {
        DatePropertyType.instance.encodePrimitive(this, bacnetDate);
        context = -1;
        return this;
    }

    /**
     * Converts the date content to its ASN byte form and writes it through dateAsBytes, so the
     * same tagging rules apply.
     */
    @NotNull
    public EncodingContext dateAsCJDateContent(CJDateContent dc) throws EncodeDecodeException
    {
        return dateAsBytes(dc.toASN());
    }

    @Override
    @NotNull
    public EncodingContext dateAsBytes(@NotNull byte[] valBytes) throws EncodeDecodeException
    {
        try
        {
            // All of valBytes is written as the date value, with its full length.
            buffer.encodeDate(context, valBytes, valBytes.length);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext doubleReal(@NotNull BACnetDouble baCnetDouble) throws EncodeDecodeException
    {
        // DoublePropertyType unwraps the value and calls doubleRealAsDouble, which writes it and
        // clears the tag.
        DoublePropertyType.instance.encodePrimitive(this, baCnetDouble);
        context = -1;
        return this;
    }

    @Override
    @NotNull
    public EncodingContext doubleRealAsDouble(double value) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeDouble(context, value);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext enumerated(@NotNull BACnetEnumerated bacnetEnumerated) throws EncodeDecodeException
    {
        EnumeratedPropertyType.instance.encodePrimitive(this, bacnetEnumerated);
        context = -1;
        return this;
    }

    @Override
    @NotNull
    public EncodingContext enumeratedAsInt(int value) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeEnumerated(context, value);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext enumeratedAsLong(long value) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeEnumeratedAsLong(context, value);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext enumeratedAsBytes(@NotNull byte[] valBytes) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeEnumeratedAsBytes(context, valBytes);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext integer(@NotNull BACnetInteger baCnetInteger) throws EncodeDecodeException
    {
        IntegerPropertyType.instance.encodePrimitive(this, baCnetInteger);
        context = -1;
        return this;
    }

    @Override
    @NotNull
    public EncodingContext integerAsInt(int value) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeInteger(context, value);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext integerAsLong(long value) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeIntegerAsLong(context, value);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext integerAsBytes(@NotNull byte[] valBytes) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeIntegerAsBytes(context, valBytes);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext octetString(@NotNull BACnetOctetString bacnetOctetString) throws EncodeDecodeException
    {
        OctetStringPropertyType.instance.encodePrimitive(this, bacnetOctetString);
        context = -1;
        return this;
    }

    @Override
    @NotNull
    public EncodingContext octetStringAsArray(@NotNull byte[] value) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeOctetString(context, value, value.length);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    /**
     * The returned encoder is filled on its own and then added with addOctetString.
     */
    @Override
    @NotNull
    public OctetStringEncoder createOctetStringEncoder()
    {
        return new OctetStringEncodingContext();
    }

    @Override
    @NotNull
    public EncodingContext addOctetString(OctetStringEncoder osContext) throws EncodeDecodeException
    {
        try
        {
            // Only an EncodingContext is accepted, because its buffer's bytes are copied directly;
            // any other encoder raises EncodeDecodeException before anything is written.
            if (osContext instanceof EncodingContext)
            {
                // The header carries getTotalLength, and exactly that many bytes are then copied
                // from the start of the other buffer, so the header and the content lengths match.
                buffer.encodeOctetStringOpen(context, osContext.getTotalLength());
                buffer.writeBytes_fast(((EncodingContext) osContext).buffer.getData(), 0, osContext.getTotalLength());
                // The context field is reset here, so the next value is application-tagged.
                context = -1;
                return this;
            }
            throw new EncodeDecodeException("OctetString not loaded.  OctetStringEncoder must be an instance of EncodingContext.");
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext octetString(int offset1, byte[] data1, int length1, int offset2, byte[] data2, int length2) throws EncodeDecodeException
    {
        try
        {
            // One header covers both ranges. For example, 3 bytes from data1 and 4 from data2 give
            // a length of 7, followed by the 3 bytes and then the 4.
            buffer.encodeOctetStringOpen(context, length1 + length2);
            buffer.writeBytes_fast(data1, offset1, length1);
            buffer.writeBytes_fast(data2, offset2, length2);
            // As with addOctetString, the pending tag is cleared here.
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext objectId(@NotNull BACnetObjectIdentifier bacnetObjectIdentifier) throws EncodeDecodeException
    {
        ObjectIdentifierPropertyType.instance.encodePrimitive(this, bacnetObjectIdentifier);
        context = -1;
        return this;
    }

    @Override
    @NotNull
    public EncodingContext objectIdAsInt(int value) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeObjectId(context, value);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext real(@NotNull BACnetReal bacnetReal) throws EncodeDecodeException
    {
        RealPropertyType.instance.encodePrimitive(this, bacnetReal);
        context = -1;
        return this;
    }

    @Override
    @NotNull
    public EncodingContext realAsFloat(float value) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeReal(context, value);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext string(@NotNull BACnetString bacnetString) throws EncodeDecodeException
    {
        StringPropertyType.instance.encodePrimitive(this, bacnetString);
        context = -1;
        return this;
    }

    @Override
    @NotNull
    public EncodingContext stringAsString(@NotNull String string) throws EncodeDecodeException
    {
        try
        {
            // The character-set byte comes from getStringEncoding. An unsupported Context encoding
            // therefore throws UnsupportedOperationException here, unwrapped, since only
            // CommException is caught.
            buffer.encodeCharacterString(context, string, getStringEncoding());
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext time(@NotNull BACnetTime bacnetTime) throws EncodeDecodeException
    {
        TimePropertyType.instance.encodePrimitive(this, bacnetTime);
        context = -1;
        return this;
    }

    /**
     * Time counterpart of dateAsCJDateContent, converting to ASN bytes and writing through
     * timeAsBytes.
     */
    @NotNull
    public EncodingContext timeAsCJTimeContent(CJTimeContent tc) throws EncodeDecodeException
    {
        return timeAsBytes(tc.toASN());
    }

    @Override
    @NotNull
    public EncodingContext timeAsBytes(@NotNull byte[] valBytes) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeTime(context, valBytes, valBytes.length);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext unsigned(@NotNull BACnetUnsigned bacnetUnsigned) throws EncodeDecodeException
    {
        UnsignedPropertyType.instance.encodePrimitive(this, bacnetUnsigned);
        context = -1;
        return this;
    }

    @Override
    @NotNull
    public EncodingContext unsignedAsInt(int value) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeUnsigned(context, value);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext unsignedAsLong(long value) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeUnsignedAsLong(context, value);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext unsignedAsBytes(@NotNull byte[] valBytes) throws EncodeDecodeException
    {
        try
        {
            buffer.encodeUnsignedAsBytes(context, valBytes);
            context = -1;
            return this;
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext anyPrimitive(@NotNull BACnetAny bacnetAny) throws EncodeDecodeException
    {
        // Leaves the choice of writer to AnyPrimitivePropertyType, then clears the tag as the
        // other typed writers do.
        AnyPrimitivePropertyType.instance.encodePrimitive(this, bacnetAny);
        context = -1;
        return this;
    }

    /**
     * Each element encoder shares this context's Context, so strings in elements use the same
     * encoding, but it writes into its own new buffer.
     */
    @Override
    @NotNull
    public ElementEncoder createElementEncoder()
    {
        return new ElementEncoderImpl(commContext);
    }

    /**
     * Appends each element's bytes in list order with nothing written between them; an empty list
     * writes nothing.
     */
    @Override
    public void addElements(List<ElementEncoder> list) throws EncodeDecodeException
    {
        try
        {
            for (ElementEncoder ee : list)
            {
                if (ee instanceof EncodingContext)
                {
                    EncodingContext ai = (EncodingContext) ee;
                    // Whatever getData returns for the element's buffer is appended in full.
                    byte[] data = ai.getBuffer().getData();
                    buffer.writeBytes_fast(data, 0, data.length);
                }
                else
                {
                    // Elements before the first unsupported encoder have already been written when
                    // this is thrown.
                    throw new EncodeDecodeException("No elements added.  ElementEncoder must be of type ElementEncoderImpl.");
                }
            }
        }
        catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    /**
     * Maps the Context's encoding to the character-set byte that is passed with each character
     * string.
     */
    protected byte getStringEncoding()
    {
        // With no Context the result is 0, the same as for ANSI_X34.
        if (commContext == null)
        {
            return 0;
        }
        else
        {
            switch (commContext.getEncoding())
            {
                case ANSI_X34:
                    return 0;
                case ISO10646_UCS2:
                    return 4;
                case ISO8859_1:
                    return 5;
                default:
                    // Any other encoding throws an unchecked exception, so callers see it outside
                    // EncodeDecodeException.
                    throw new UnsupportedOperationException("String encoding " + commContext.getEncoding() + " is not supported");
            }
        }
    }

    /**
     * Hands this context's buffer object to a new DecodingContext, so the written data can be read
     * back.
     */
    @Override
    public ServiceDecoder asDecoder()
    {
        return new DecodingContext(buffer);
    }

    /**
     * Equality looks only at the buffers' getData contents. The Context, the pending tag and the
     * open stack are ignored, so two contexts in different states can compare equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof EncodingContext))
            return false;
        EncodingContext that = (EncodingContext) obj;
        // buffer is final, so it is null only when a constructor was given a null buffer.
        if (buffer == null && that.buffer == null)
        {
            return true;
        }
        else if (buffer != null && that.buffer != null)
        {
            byte[] thisdata = buffer.getData();
            byte[] thatdata = that.buffer.getData();
            // Arrays of different lengths differ at once; otherwise the bytes are compared one by
            // one.
            if (thisdata.length != thatdata.length)
            {
                return false;
            }
            for (int i = 0; i < thisdata.length; i++)
            {
                if (thisdata[i] != thatdata[i])
                {
                    return false;
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }
}
