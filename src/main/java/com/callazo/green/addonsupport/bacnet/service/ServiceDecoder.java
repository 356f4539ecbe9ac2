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
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

import org.jetbrains.annotations.NotNull;

/**
 * Reads tagged BACnet values in order; each typed read consumes the current tag and throws
 * EncodeDecodeException when the tag does not match.
 */
public interface ServiceDecoder
	extends Decoder
{
	/**
	 * Get the context of an EXTENDED_CHOICE tag type. This is ONLY valid when the tag type
	 * is EXTENDED_CHOICE.
	 * @return The encoded context for extended choice.
	 * @throws EncodeDecodeException if the tag is not an extended choice.
	 */
	@Override
	int getChoiceContext() throws EncodeDecodeException;

	/*
	 * Tag helper functions.
	 */

	/**
	 * Get the Tag Type of the next tag in the array without actually consuming the tag or changing the index.
	 *
	 * @return the BPI.TagType of the next tag.
	 */
	int getNextTagType() throws EncodeDecodeException;

	/**
	 * Returns a decoder that reads the following value at the given context tag instead of as an
	 * application tag.
	 */
	@Override
	@NotNull
	ServiceDecoder forContext(int context);

	/**
	 * Open the current tag for decoding its contents. On failure to open the context, an
	 * EncodeDecodeException is thrown.
	 */
	void open() throws EncodeDecodeException;

	/**
	 * Close the current tag for decoding its contents. On failure to close the context, an
	 * EncodeDecodeException is thrown.
	 */
	void close() throws EncodeDecodeException;

	/**
	 * Return true if the current tag is context tag equal to 'contextToFind'.
	 *
	 * @param contextToFind the value to look for.
	 * @return true if tag is context(contextToFind)
	 */
	boolean isContext(int contextToFind) throws EncodeDecodeException;

	/**
	 * Returns true if the next element is a closing tag.
	 *
	 * @return true if next element is a closing tag
	 */
	boolean isClose() throws EncodeDecodeException;

	/**
	 * Consumes a null tag; there is no value to return.
	 */
	void nil() throws EncodeDecodeException;

	@NotNull
	BACnetBitString bitString() throws EncodeDecodeException;

	/**
	 * Same bits as bitString, returned as one boolean per bit.
	 */
	@NotNull
	boolean[] bitStringAsBooleans() throws EncodeDecodeException;

	@NotNull
	BACnetBoolean bool() throws EncodeDecodeException;

	boolean boolAsBoolean() throws EncodeDecodeException;

	@NotNull
	BACnetDate date() throws EncodeDecodeException;

	@NotNull
	byte[] dateAsBytes() throws EncodeDecodeException;

	@NotNull
	DateRule dateAsDateRule() throws EncodeDecodeException;

	@NotNull
	BACnetDouble doubleReal() throws EncodeDecodeException;

	double doubleRealAsDouble() throws EncodeDecodeException;

	@NotNull
	BACnetEnumerated enumerated() throws EncodeDecodeException;

	/**
	 * The short, int and long variants read the same enumerated tag and differ only in the Java
	 * width of the result.
	 */
	short enumeratedAsShort() throws EncodeDecodeException;

	int enumeratedAsInt() throws EncodeDecodeException;

	long enumeratedAsLong() throws EncodeDecodeException;

	@NotNull
	BACnetInteger integer() throws EncodeDecodeException;

	/**
	 * Integer reads come in three widths, like enumerated ones.
	 */
	short integerAsShort() throws EncodeDecodeException;

	int integerAsInt() throws EncodeDecodeException;

	long integerAsLong() throws EncodeDecodeException;

	@NotNull
	BACnetOctetString octetString() throws EncodeDecodeException;

	@NotNull
	byte[] octetStringAsBytes() throws EncodeDecodeException;

	@NotNull
	BACnetObjectIdentifier objectId() throws EncodeDecodeException;

	/**
	 * The object identifier as its packed int form, not split into type and instance.
	 */
	int objectIdAsInt() throws EncodeDecodeException;

	@NotNull
	BACnetReal real() throws EncodeDecodeException;

	float realAsFloat() throws EncodeDecodeException;

	@NotNull
	BACnetString string() throws EncodeDecodeException;

	@NotNull
	String stringAsString() throws EncodeDecodeException;

	@NotNull
	BACnetTime time() throws EncodeDecodeException;

	@NotNull
	byte[] timeAsBytes() throws EncodeDecodeException;

	@NotNull
	BACnetUnsigned unsigned() throws EncodeDecodeException;

	/**
	 * Unsigned reads come in three widths, like enumerated ones.
	 */
	short unsignedAsShort() throws EncodeDecodeException;

	int unsignedAsInt() throws EncodeDecodeException;

	long unsignedAsLong() throws EncodeDecodeException;

	/**
	 * Decode a primitive context specific any into a BACnet any type.
	 *
	 * @return The primitive BACnetAny at the current position.
	 */
	@NotNull
	BACnetAny anyPrimitive() throws EncodeDecodeException;

	/**
	 * Skip over a tag and all the tags if it is an opening tag.
	 */
	@NotNull
	void skipContext() throws EncodeDecodeException;
}
