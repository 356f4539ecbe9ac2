/*
 * Narrows the chained ServiceEncoder methods listed here so that they return RawEncoder, letting a
 * caller keep chaining calls and still reach the encoded result through asBytes, asByteBuffer and
 * size. All encoding rules live in the implementing class, such as the EncodingContext that
 * EncodingFactory returns.
 */
package com.callazo.green.addonsupport.bacnet.api.service;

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
import com.callazo.green.addonsupport.bacnet.service.OctetStringEncoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public interface RawEncoder extends ServiceEncoder {

    public byte[] asBytes();

    /**
     * Return a ByteBuffer containing the encoded bytes.
     */
    public ByteBuffer asByteBuffer();

    public int size();

    /**
     * Java allows an override to return a subtype, so encoder.forContext(1).unsignedAsInt(5) still
     * yields a RawEncoder without a cast.
     */
    @Override
    @NotNull RawEncoder forContext(int context);

    /**
     * close returns the same narrowed type, so closing a context keeps the chain on RawEncoder.
     */
    @Override
    @NotNull RawEncoder close() throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder nil() throws EncodeDecodeException;

    /**
     * Most values come in pairs: one method takes the BACnet data object, and its partner takes a
     * plain Java form such as boolean[], boolean, double, int or byte[]; both return RawEncoder.
     */
    @Override
    @NotNull RawEncoder bitString(@NotNull BACnetBitString bitString) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder bitStringAsBooleans(@NotNull boolean[] bits) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder bool(@NotNull BACnetBoolean number) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder boolAsBoolean(boolean value) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder date(@NotNull BACnetDate number) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder dateAsBytes(@NotNull byte[] bytes) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder doubleReal(@NotNull BACnetDouble number) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder doubleRealAsDouble(double value) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder enumerated(@NotNull BACnetEnumerated number) throws EncodeDecodeException;

    /**
     * Enumerated, integer and unsigned values each accept an int, a long or a byte[], so callers
     * can pass the width they already have without building a BACnet object first.
     */
    @Override
    @NotNull RawEncoder enumeratedAsInt(int value) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder enumeratedAsLong(long value) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder enumeratedAsBytes(@NotNull byte[] bytes) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder integer(@NotNull BACnetInteger number) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder integerAsInt(int value) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder integerAsLong(long value) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder integerAsBytes(@NotNull byte[] bytes) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder octetString(@NotNull BACnetOctetString octetString) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder octetStringAsArray(@NotNull byte[] bytes) throws EncodeDecodeException;

    /**
     * This is the one method here that does not return RawEncoder; an OctetStringEncoder from it
     * can be passed to addOctetString, which returns RawEncoder again.
     */
    @Override
    @NotNull OctetStringEncoder createOctetStringEncoder();

    @Override
    @NotNull
    RawEncoder addOctetString(OctetStringEncoder encoder) throws EncodeDecodeException;

    /**
     * Takes a context tag, a slice of source given by sourceOffset and length, and a
     * caller-supplied target with targetOffset, instead of a BACnetOctetString.
     */
    @Override
    @NotNull RawEncoder octetString(final int contextTag,
                                    byte[] source, int sourceOffset, final int length,
                                    byte[] target, int targetOffset) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder objectId(@NotNull BACnetObjectIdentifier identifier) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder objectIdAsInt(int value) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder real(@NotNull BACnetReal number) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder realAsFloat(float value) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder string(@NotNull BACnetString string) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder stringAsString(@NotNull String value) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder time(@NotNull BACnetTime time) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder timeAsBytes(@NotNull byte[] bytes) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder unsigned(@NotNull BACnetUnsigned number) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder unsignedAsInt(int value) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder unsignedAsLong(long value) throws EncodeDecodeException;

    @Override
    @NotNull RawEncoder unsignedAsBytes(@NotNull byte[] bytes) throws EncodeDecodeException;

    /**
     * anyPrimitive takes a BACnetAny, the only parameter type here that is not tied to one BACnet
     * value kind.
     */
    @Override
    @NotNull RawEncoder anyPrimitive(@NotNull BACnetAny any) throws EncodeDecodeException;

}
