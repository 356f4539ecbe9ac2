package com.callazo.green.addonsupport.bacnet.service;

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
import com.callazo.green.addonsupport.bacnet.property.Encoder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Writes tagged BACnet values; every write returns the encoder so calls can be chained.
 */
public interface ServiceEncoder
	extends Encoder
{
	/**
	 * Return a ServiceDecoder that can decode the bytes that have been input to this encoder at the 0 context.
	 *
	 * @return The decoder.
	 * @see com.callazo.green.addonsupport.bacnet.service.ServiceDecoder
	 */
	ServiceDecoder asDecoder();

	/**
	 * Returns an encoder that writes the following value under the given context tag.
	 */
	@Override
	@NotNull
	ServiceEncoder forContext(int context);

	/**
	 * Opens a constructed context; each open needs a matching close.
	 */
	@NotNull
	ServiceEncoder open() throws EncodeDecodeException;

	@NotNull
	ServiceEncoder close() throws EncodeDecodeException;

	@NotNull
	ServiceEncoder nil() throws EncodeDecodeException;

	@NotNull
	ServiceEncoder bitString(@NotNull BACnetBitString value) throws EncodeDecodeException;

	/**
	 * Writes one bit per array element, the counterpart of ServiceDecoder.bitStringAsBooleans.
	 */
	@NotNull
	ServiceEncoder bitStringAsBooleans(@NotNull boolean[] value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder bool(@NotNull BACnetBoolean value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder boolAsBoolean(boolean value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder date(@NotNull BACnetDate value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder dateAsBytes(@NotNull byte[] value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder doubleReal(@NotNull BACnetDouble value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder doubleRealAsDouble(double value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder enumerated(@NotNull BACnetEnumerated value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder enumeratedAsInt(int value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder enumeratedAsLong(long value) throws EncodeDecodeException;

	/**
	 * The AsBytes writers take an already encoded value in place of a Java number.
	 */
	@NotNull
	ServiceEncoder enumeratedAsBytes(@NotNull byte[] value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder integer(@NotNull BACnetInteger value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder integerAsInt(int value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder integerAsLong(long value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder integerAsBytes(@NotNull byte[] value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder octetString(@NotNull BACnetOctetString value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder octetStringAsArray(@NotNull byte[] value) throws EncodeDecodeException;

	/**
	 * The OctetStringEncoder is an easy way to see what the total length of an octet string array is before
	 * creating the container to hold the array.
	 *
	 * @return The new new OctetStringEncoder.
	 * @see com.callazo.green.addonsupport.bacnet.service.ServiceEncoder#addOctetString(OctetStringEncoder)
	 * @see com.callazo.green.addonsupport.bacnet.service.OctetStringEncoder
	 */
	@NotNull
	OctetStringEncoder createOctetStringEncoder();

	/**
	 * Add the byte data of an Octet String to the Builder. This is used with an OctetStringEncoder that was
	 * created by this ServiceEncoder.
	 *
	 * @param octetStringEncoder The data to add.
	 * @return The builder.
	 * @throws EncodeDecodeException If the data cannot be encoded.
	 * @see com.callazo.green.addonsupport.bacnet.service.ServiceEncoder#createOctetStringEncoder()
	 * @see com.callazo.green.addonsupport.bacnet.service.OctetStringEncoder
	 */
	@NotNull
	ServiceEncoder addOctetString(OctetStringEncoder octetStringEncoder) throws EncodeDecodeException;

	/**
	 * Writes dataLength bytes starting at dataOffset under the given context into target at
	 * targetOffset; the ServiceMessageBuilder override throws when target lacks room.
	 */
	@NotNull
	ServiceEncoder octetString(int context, byte[] data, int dataOffset, int dataLength, byte[] target, int targetOffset)
		throws EncodeDecodeException;

	@NotNull
	ServiceEncoder objectId(@NotNull BACnetObjectIdentifier value) throws EncodeDecodeException;

	/**
	 * Takes the packed int form, as returned by ServiceDecoder.objectIdAsInt.
	 */
	@NotNull
	ServiceEncoder objectIdAsInt(int value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder real(@NotNull BACnetReal value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder realAsFloat(float value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder string(@NotNull BACnetString value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder stringAsString(@NotNull String value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder time(@NotNull BACnetTime value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder timeAsBytes(@NotNull byte[] value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder unsigned(@NotNull BACnetUnsigned value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder unsignedAsInt(int value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder unsignedAsLong(long value) throws EncodeDecodeException;

	@NotNull
	ServiceEncoder unsignedAsBytes(@NotNull byte[] value) throws EncodeDecodeException;

	/**
	 * Encode a primitive BACnet any to an application tagged any type.
	 *
	 * @param value The BACnetAny to encode.
	 */
	@NotNull
	ServiceEncoder anyPrimitive(@NotNull BACnetAny value) throws EncodeDecodeException;

	/**
	 * The ElementEncoder is used when a sequence will be broken into multiple segments. It's built with
	 * individual ElementEncoders and then those elements are encoded together.
	 *
	 * @return The new new ElementEncoder.
	 * @see com.callazo.green.addonsupport.bacnet.service.ServiceEncoder#addElements(java.util.List)
	 * @see com.callazo.green.addonsupport.bacnet.service.ElementEncoder
	 */
	@NotNull
	ElementEncoder createElementEncoder();

	/**
	 * Add elements to the Builder. Use a createElementsEncoder to build elements that can be used here.
	 *
	 * @param elementEncoders List of elements to add.
	 * @see com.callazo.green.addonsupport.bacnet.service.ServiceEncoder#createElementEncoder()
	 */
	void addElements(List<ElementEncoder> elementEncoders) throws EncodeDecodeException;
}
