package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

import java.util.Date;

/**
 *	The ReadRangeData interface provides access to log data records.
 *
 *	These methods are used to service BACnet ReadRange requests.
 *
 */

public interface ReadRangeData {

	/**
	 * Return time value of the log record
	 * @return     Time value (Date object).
	 */
	
	public Date getTime();
	/**
	 * Return the String representation of the log record value.
	 * @return     Value (String).
	 */
	
	public String getStringValue();

	/**
	 * Return an ASNBuffer containing an encoded BACnetLogRecord.
	 * @return     encoded BACnetLogRecord.
	 */

	public ASNBuffer getASNBuffer() throws CommException;
}
