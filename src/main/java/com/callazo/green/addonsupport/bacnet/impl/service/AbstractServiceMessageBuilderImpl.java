/*
 * Builds a BACnet service message by passing each typed encoding call straight to one
 * ServiceEncoder. Every method that returns a ServiceMessageBuilder returns this same builder, so
 * calls can be chained. The class stores nothing but the encoder, so all encoding state lives
 * there, including the context set by forContext and any open/close nesting. Subclasses add the
 * sending step. The response classes, for example, hold their own reference to the same encoder so
 * they can read its buffer when they send.
 */
package com.callazo.green.addonsupport.bacnet.impl.service;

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
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;
import com.callazo.green.addonsupport.bacnet.service.ElementEncoder;
import com.callazo.green.addonsupport.bacnet.service.OctetStringEncoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceMessageBuilder;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract because the sending step is not implemented here; each subclass decides which packet
 * the encoded bytes go into and how it is sent.
 */
public abstract class AbstractServiceMessageBuilderImpl implements ServiceMessageBuilder
{
    /**
     * The only destination of every call. A subclass that also keeps this encoder sees exactly the
     * bytes written through the builder.
     */
    private final ServiceEncoder encoder;

    /**
     * The encoder is not checked for null here, so a null one fails with NullPointerException on
     * the first builder call.
     */
    public AbstractServiceMessageBuilderImpl(ServiceEncoder encoder)
    {
        this.encoder = encoder;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder forContext(int newContext)
    {
        // Returns this rather than anything from the encoder, so a chain keeps the builder type
        // and can end with the subclass's send methods.
        encoder.forContext(newContext);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder open() throws EncodeDecodeException
    {
        // Open and close are forwarded one-to-one. Matching each open with a close is left to the
        // caller and the encoder.
        encoder.open();
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder close() throws EncodeDecodeException
    {
        encoder.close();
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder nil() throws EncodeDecodeException
    {
        encoder.nil();
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder bitString(@NotNull BACnetBitString bits) throws EncodeDecodeException
    {
        encoder.bitString(bits);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder bitStringAsBooleans(@NotNull boolean[] bits) throws EncodeDecodeException
    {
        // The As-suffixed variants take a plain Java value instead of the wrapper type. They go to
        // the matching encoder method just as the wrapper forms do.
        encoder.bitStringAsBooleans(bits);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder bool(@NotNull BACnetBoolean value) throws EncodeDecodeException
    {
        encoder.bool(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder boolAsBoolean(boolean value) throws EncodeDecodeException
    {
        encoder.boolAsBoolean(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder date(@NotNull BACnetDate dc) throws EncodeDecodeException
    {
        encoder.date(dc);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder dateAsBytes(@NotNull byte[] dateBytes) throws EncodeDecodeException
    {
        encoder.dateAsBytes(dateBytes);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder doubleReal(@NotNull BACnetDouble value) throws EncodeDecodeException
    {
        encoder.doubleReal(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder doubleRealAsDouble(double value) throws EncodeDecodeException
    {
        encoder.doubleRealAsDouble(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder enumerated(@NotNull BACnetEnumerated value) throws EncodeDecodeException
    {
        encoder.enumerated(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder enumeratedAsInt(int value) throws EncodeDecodeException
    {
        // The int, long and byte-array forms of enumerated, integer and unsigned each map to the
        // encoder method of the same name, with no conversion here.
        encoder.enumeratedAsInt(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder enumeratedAsLong(long value) throws EncodeDecodeException
    {
        encoder.enumeratedAsLong(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder enumeratedAsBytes(@NotNull byte[] valBytes) throws EncodeDecodeException
    {
        encoder.enumeratedAsBytes(valBytes);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder integer(@NotNull BACnetInteger value) throws EncodeDecodeException
    {
        encoder.integer(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder integerAsInt(int value) throws EncodeDecodeException
    {
        encoder.integerAsInt(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder integerAsLong(long value) throws EncodeDecodeException
    {
        encoder.integerAsLong(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder integerAsBytes(@NotNull byte[] valBytes) throws EncodeDecodeException
    {
        encoder.integerAsBytes(valBytes);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder octetString(@NotNull BACnetOctetString value) throws EncodeDecodeException
    {
        encoder.octetString(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder octetStringAsArray(@NotNull byte[] value) throws EncodeDecodeException
    {
        encoder.octetStringAsArray(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder octetString(int offset1, byte[] data1, int length1, int offset2, byte[] data2, int length2) throws EncodeDecodeException
    {
        // Both offset, data and length triples are forwarded as given; no range or null checks are
        // done at this level.
        encoder.octetString(offset1, data1, length1, offset2, data2, length2);
        return this;
    }

    @Override
    public @NotNull OctetStringEncoder createOctetStringEncoder()
    {
        // Returns the encoder's object, not this builder, so a chain stops here; addOctetString is
        // the builder method that accepts such an object.
        return encoder.createOctetStringEncoder();
    }

    @Override
    @NotNull
    public ServiceMessageBuilder addOctetString(OctetStringEncoder osContext) throws EncodeDecodeException
    {
        encoder.addOctetString(osContext);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder objectId(@NotNull BACnetObjectIdentifier value) throws EncodeDecodeException
    {
        encoder.objectId(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder objectIdAsInt(int value) throws EncodeDecodeException
    {
        encoder.objectIdAsInt(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder real(@NotNull BACnetReal value) throws EncodeDecodeException
    {
        encoder.real(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder realAsFloat(float value) throws EncodeDecodeException
    {
        encoder.realAsFloat(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder string(@NotNull BACnetString string) throws EncodeDecodeException
    {
        encoder.string(string);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder stringAsString(@NotNull String string) throws EncodeDecodeException
    {
        encoder.stringAsString(string);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder time(@NotNull BACnetTime tc) throws EncodeDecodeException
    {
        encoder.time(tc);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder timeAsBytes(@NotNull byte[] timeBytes) throws EncodeDecodeException
    {
        encoder.timeAsBytes(timeBytes);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder unsigned(@NotNull BACnetUnsigned value) throws EncodeDecodeException
    {
        encoder.unsigned(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder unsignedAsInt(int value) throws EncodeDecodeException
    {
        encoder.unsignedAsInt(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder unsignedAsLong(long value) throws EncodeDecodeException
    {
        encoder.unsignedAsLong(value);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder unsignedAsBytes(@NotNull byte[] valBytes) throws EncodeDecodeException
    {
        encoder.unsignedAsBytes(valBytes);
        return this;
    }

    @Override
    @NotNull
    public ServiceMessageBuilder anyPrimitive(@NotNull BACnetAny anyPrimitive) throws EncodeDecodeException
    {
        encoder.anyPrimitive(anyPrimitive);
        return this;
    }

    @Override
    public <P extends BACnetAny> void encode(@NotNull PropertyType<P> propType, @Nullable P value) throws EncodeDecodeException
    {
        // Returns nothing, so it cannot be chained. A null value is forwarded for the encoder to
        // deal with.
        encoder.encode(propType, value);
    }

    @Override
    @NotNull
    public ElementEncoder createElementEncoder()
    {
        // Like createOctetStringEncoder, this ends a chain; addElements takes a list of such
        // element encoders.
        return encoder.createElementEncoder();
    }

    @Override
    public void addElements(List<ElementEncoder> list) throws EncodeDecodeException
    {
        // Returns void, unlike the typed methods, so any further calls must start from the builder
        // reference again.
        encoder.addElements(list);
    }

    @Override
    public ServiceDecoder asDecoder()
    {
        // The decoder comes from the encoder, so what it reads depends on what has been encoded
        // through this builder so far.
        return encoder.asDecoder();
    }
}
