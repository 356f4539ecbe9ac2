package com.callazo.green.addonsupport.bacnet.service;

/**
 * An Element Encoder is used for collecting up data segments of a sequence and using those segments to build a 
 * (list of elements) structure. This is used for the likes of bacnet:Read-Range-Ack Item-Data and 
 * Event-Notification Event-Values properties.
 * @see ServiceMessageBuilder
 */
public interface ElementEncoder extends ServiceEncoder
{
	/**
	 * Get the encoded size of the data.
	 * @return The size of the data for all segments contained in this list.
	 */
	int getEncodedSize();
}
