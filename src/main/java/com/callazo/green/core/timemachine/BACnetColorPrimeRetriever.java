/*
 * Uploads color/prime values for one BACnet cache device. A lookup by address in the shared
 * equipment cache yields the request data, and that data is handed to a newly created BACnet
 * field-access driver. Lookup misses and driver failures both reach the caller as CJException.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.field.BACnetColorPrimeFieldAccess;

public class BACnetColorPrimeRetriever extends ColorPrimeRetriever
{
    private static final CJTrace trace = new CJTrace(BACnetColorPrimeRetriever.class);


    @Override
    public void getAllColorPrimeByCacheIdKey(ColorCacheDeviceAddress cacheIdKey) throws CJException
    {
		/*
		 * Get the time machine cache with which the field access begins
		 */
        ColorCacheDeviceRequestData cacheRequestData = ColorCacheManager.getInstance().getCache()
                                                                        .getColorPrimeDevicesByCacheId(cacheIdKey);
        // A null result means the address has no entry in the equipment cache; it is reported as a
        // CJException instead of passing null on to the driver.
        if (cacheRequestData != null) {
        	getAllColorPrimeByCacheRequestData(cacheRequestData);	
        } else {
        	throw new CJException("CacheRequestData not found for [" + cacheIdKey + "] during field access attempt.");
        }
    }

	@Override
	public void getAllColorPrimeByCacheRequestData(ColorCacheDeviceRequestData cacheRequestData) throws CJException
	{
		try {
			/*
			 * delegate to field package driver to perform the field access
			 */
			BACnetColorPrimeFieldAccess colorPrimeAccess = new BACnetColorPrimeFieldAccess();
			colorPrimeAccess.uploadColorPrime(cacheRequestData, true, true, 1);
		} catch (CJException e) {
			trace.error("Exception getting BACnet color/prime data:",e);
			// Rethrowing after logging keeps the failure visible to the caller instead of
			// returning normally.
			throw e;
		}
	}
}
