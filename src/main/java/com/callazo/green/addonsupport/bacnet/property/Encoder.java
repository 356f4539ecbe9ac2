package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes BACnet values, one after another, in their encoded form. A {@link PropertyType} receives
 * an Encoder to write its value; compound types write their fields through it in order.
 */
public interface Encoder
{
	/**
	 * Sets the context tag for the next value only. After that value is written the encoder goes
	 * back to application tags.
	 *
	 * @param context the context tag number, or -1 for an application tag
	 * @return this encoder, for chaining
	 */
	@NotNull
	Encoder forContext(int context);

	/**
	 * Writes one value with the given type. A primitive type is written with the pending tag; a
	 * compound type is wrapped in an opening and closing tag of the pending context.
	 *
	 * @param propType the type of the value
	 * @param value    the value to write
	 */
	<P extends BACnetAny> void encode(@NotNull PropertyType<P> propType, @Nullable P value) throws EncodeDecodeException;
}
