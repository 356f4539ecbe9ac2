package com.callazo.green.core.timemachine;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.field.CMnetColorPrimeFieldAccess;

/**
 * Retrieves color/prime data for CMnet devices through the CMnet field access driver.
 */
public class CMnetColorPrimeRetriever extends ColorPrimeRetriever
{
	private static final CJTrace trace = new CJTrace(CMnetColorPrimeRetriever.class);
	
	@Override
	public void getAllColorPrimeByCacheIdKey(ColorCacheDeviceAddress cacheIdKey)
	{
		/*
		 * Get the time machine cache with which the field access begins
		 */
		ColorCacheDeviceRequestData cacheRequestData = ColorCacheManager.getInstance().getCache()
																 	.getColorPrimeDevicesByCacheId(cacheIdKey);
		getAllColorPrimeByCacheRequestData(cacheRequestData);		
	}


	@Override
	public void getAllColorPrimeByCacheRequestData(ColorCacheDeviceRequestData cacheRequestData)
	{
		// A CJException from field access is printed and not rethrown, so callers return normally
		// when the upload fails.
		try {
			/*
			 * delegate to field package driver to perform the field access
			 */
			CMnetColorPrimeFieldAccess colorPrimeAccess = new CMnetColorPrimeFieldAccess();
			colorPrimeAccess.uploadColorPrime(cacheRequestData, true, true, 1);
		} catch (CJException e) {
			e.printStackTrace();
		}
	}
			

}
