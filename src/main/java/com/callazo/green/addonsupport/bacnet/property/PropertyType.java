package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

import org.jetbrains.annotations.NotNull;

/**
 * Converts between a BACnetAny subtype and its encoded form for one property.
 */
public interface PropertyType<P extends BACnetAny>
{
	/**
	 * @return The BACnet Any type at the current position in the encoded byte array.
	 */
	@NotNull
	P decode(@NotNull Decoder decoder) throws EncodeDecodeException;

	/**
	 * Return if this type is primitive or compound. <br>
	 * See the documentation on encode().
	 *
	 * @return true if the decoder and encoder types for this propDef should be the same.
	 * @see com.callazo.green.addonsupport.bacnet.property.PropertyType#encode(com.callazo.green.addonsupport.bacnet.property.Encoder,
	 * com.callazo.green.addonsupport.bacnet.data.BACnetAny)
	 */
	default boolean isPrimitive()
	{
		// Defaults to compound, so encode is called with the property context already opened and
		// closed around it.
		return false;
	}

	/**
	 * Write to the Encoder. If the isPrimitive() method returned true, when you write the value, you
	 * do NOT need to open and close the property context. If isPrimitive() returned false, the property
	 * context is opened as if you called "the_encoder.open(index)" and closed as if you called
	 * "the_encoder.close(index)".
	 *
	 * @param encoder The Encoder to write to.
	 * @param value	The value to write.
	 */
	void encode(@NotNull Encoder encoder, @NotNull P value) throws EncodeDecodeException;
}
