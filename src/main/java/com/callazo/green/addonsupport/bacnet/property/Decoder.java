package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

import org.jetbrains.annotations.NotNull;

/**
 * Reads BACnet values, one after another, from their encoded form. A {@link PropertyType}
 * receives a Decoder to read its value; compound types read their fields through it in order.
 */
public interface Decoder
{
	/**
	 * Sets the context tag the next value must carry. After that value is read the decoder goes
	 * back to expecting application tags.
	 *
	 * @param context the context tag number, or -1 for an application tag
	 * @return this decoder, for chaining
	 */
	@NotNull
	Decoder forContext(int context);

	/**
	 * Reads the tag number of the next value, for a CHOICE whose alternatives are told apart by
	 * their context tag, and makes it the context of the next read.
	 *
	 * @return the context tag number of the next value
	 * @throws EncodeDecodeException if the next value is not context tagged
	 */
	int getChoiceContext() throws EncodeDecodeException;

	/**
	 * Reads one value of the given type. A primitive type is read with the pending tag; a
	 * compound type is read between an opening and closing tag of the pending context.
	 *
	 * @param propType the type of the value
	 * @return the value read
	 * @throws EncodeDecodeException if the data does not hold a value of that type there
	 */
	@NotNull
	<P extends BACnetAny> P decode(@NotNull PropertyType<P> propType) throws EncodeDecodeException;
}
