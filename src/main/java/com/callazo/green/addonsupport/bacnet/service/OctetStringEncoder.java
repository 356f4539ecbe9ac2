package com.callazo.green.addonsupport.bacnet.service;

import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

/**
 * An Octet String Encoder is used for collecting up data segments so the total size can be calculated easily. This
 * integrates into the ServiceEncoder via a ServiceEncoder.createOctetStringEncoder() and
 * ServiceEncoder.addOctetString(OctetStringEncoder) pair.
 * @see ServiceMessageBuilder
 */
public interface OctetStringEncoder
{
	/**
	 * Add Data to the OctetStringEncoder with a limit count. If count is less then length, only the first count
	 * bytes will be encoded.
	 * @param context  The context to encode this data at.
	 * @param data     Data to add to the encoder.
	 * @param count    How much data to add to the encoder.
	 * @return A reference to the encoder.
	 * @throws EncodeDecodeException If an error occurs while adding the data.
	 */
	OctetStringEncoder addData(int context, byte[] data, int count) throws EncodeDecodeException;

	/**
	 * Get the encoded size of the data. This can be used by the caller to know how many segments the data
	 * will be transmitted in.
	 * @return The size of the data for all segments contained in this list.
	 */
	int getTotalLength();
}
