/*
 * Abstract base for BACnet protocol errors, passing an error number and message to CommException.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

public abstract class BACnetException extends CommException
{
	BACnetException(int ErrorNumber, String msg)
   {
      super(ErrorNumber, msg);
   }

}
