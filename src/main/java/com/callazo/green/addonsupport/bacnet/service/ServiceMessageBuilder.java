package com.callazo.green.addonsupport.bacnet.service;

import com.callazo.green.addonsupport.bacnet.BACnetException;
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

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A ServiceEncoder that can also send the encoded message; every writer is narrowed to return the
 * builder so chains keep access to send.
 */
public interface ServiceMessageBuilder
	extends ServiceEncoder
{
	/**
	 * Narrowed return type only; context handling is the same as in ServiceEncoder.
	 */
	@Override
	@NotNull
	ServiceMessageBuilder forContext(int context);

	/**
	 * Each open needs a matching close before the message is sent.
	 */
	@Override
	@NotNull
	ServiceMessageBuilder open() throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder close() throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder nil() throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder bitString(@NotNull BACnetBitString value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder bitStringAsBooleans(@NotNull boolean[] value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder bool(@NotNull BACnetBoolean value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder boolAsBoolean(boolean value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder date(@NotNull BACnetDate value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder dateAsBytes(@NotNull byte[] value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder doubleReal(@NotNull BACnetDouble value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder doubleRealAsDouble(double value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder enumerated(@NotNull BACnetEnumerated value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder enumeratedAsInt(int value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder enumeratedAsLong(long value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder enumeratedAsBytes(@NotNull byte[] value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder integer(@NotNull BACnetInteger value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder integerAsInt(int value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder integerAsLong(long value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder integerAsBytes(@NotNull byte[] value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder octetString(@NotNull BACnetOctetString value) throws EncodeDecodeException;

	/**
	 * Create the entire OCTET_STRING at a given context.
	 *
	 * @param data + dataOffset are the source.
	 * @param target + targetOffset are the target.
	 * @throws EncodeDecodeException if there is not enough room in target to do the encoding.
	 */
	@Override
	@NotNull
	ServiceMessageBuilder octetString(@NotNull int context, byte[] data, int dataOffset, int dataLength, byte[] target, int targetOffset)
		throws EncodeDecodeException;

	/**
	 * The OctetStringEncoder is an easy way to see what the total length of an octet string array is before
	 * creating the container to hold the array.
	 *
	 * @return The new new OctetStringEncoder.
	 * @see com.callazo.green.addonsupport.bacnet.service.ServiceEncoder#addOctetString(OctetStringEncoder)
	 * @see com.callazo.green.addonsupport.bacnet.service.OctetStringEncoder
	 */
	@Override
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
	@Override
	@NotNull
	ServiceMessageBuilder addOctetString(@NotNull OctetStringEncoder octetStringEncoder) throws EncodeDecodeException;

	/**
	 * Create the entire OCTET_STRING from the byte array.
	 *
	 * @param value The entire OCTET_STRING.
	 */
	@Override
	@NotNull
	ServiceMessageBuilder octetStringAsArray(@NotNull byte[] value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder objectId(@NotNull BACnetObjectIdentifier value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder objectIdAsInt(int value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder real(@NotNull BACnetReal value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder realAsFloat(float value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder string(@NotNull BACnetString value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder stringAsString(@NotNull String value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder time(@NotNull BACnetTime value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder timeAsBytes(@NotNull byte[] value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder unsigned(@NotNull BACnetUnsigned value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder unsignedAsInt(int value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder unsignedAsLong(long value) throws EncodeDecodeException;

	@Override
	@NotNull
	ServiceMessageBuilder unsignedAsBytes(@NotNull byte[] value) throws EncodeDecodeException;

	/**
	 * Encode a primitive BACnet any to an application tagged any type.
	 *
	 * @param value The BACnetAny to encode.
	 */
	@Override
	@NotNull
	ServiceMessageBuilder anyPrimitive(@NotNull BACnetAny value) throws EncodeDecodeException;

	/**
	 * Sends the message built so far.
	 */
	void send() throws BACnetException;

	/**
	 * Sends the built content as an error response instead of a normal reply.
	 */
	void sendErrorResponse() throws BACnetException;

	/**
	 * The ElementEncoder is used when a sequence will be broken into multiple segments. It's built with
	 * individual ElementEncoders and then those elements are encoded together.
	 *
	 * @return The new new ElementEncoder.
	 * @see com.callazo.green.addonsupport.bacnet.service.ServiceEncoder#addElements(java.util.List)
	 * @see com.callazo.green.addonsupport.bacnet.service.ElementEncoder
	 */
	@Override
	@NotNull
	ElementEncoder createElementEncoder();

	/**
	 * Add elements to the Builder. Use a createElementsEncoder to build elements that can be used here.
	 *
	 * @param elementEncoders List of elements to add.
	 * @see com.callazo.green.addonsupport.bacnet.service.ServiceEncoder#createElementEncoder()
	 */
	@Override
	void addElements(List<ElementEncoder> elementEncoders) throws EncodeDecodeException;


}
