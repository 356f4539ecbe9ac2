/*
 * Assembles a ColorCacheManager from the time-machine config context: the equipment cache, a
 * builder over that cache, the group-id calculator, the request segmenter and the retriever
 * factory. destroy delegates to the current singleton, which replaces itself with a freshly
 * created manager.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.common.CJTrace;

import java.util.Date;

public class ColorCacheFactory
{
	private static final CJTrace trace = new CJTrace(ColorCacheFactory.class);
	
	public static ColorCacheManager create()
	{
		if (trace.detail)
			trace.info("Creating time machine color cache component.");
		
		ColorPrimeEquipmentCache eqCache = TimeMachineMain.getTmConfigContext().getEquipmentCache();
		
		// The builder and the manager receive the same eqCache instance, so what the builder fills
		// is what clients later read through getCache.
		ColorCacheBuilder builder = new ColorCacheBuilder(eqCache);
		
		ColorCacheManager mgr = new ColorCacheManager(new Date());
		mgr.setGroupIdCalculator(TimeMachineMain.getTmConfigContext().getGroupIdCalculator());
	    mgr.setRequestSegmenter(TimeMachineMain.getTmConfigContext().getColorRequestSegmenter());
	    mgr.setCacheBuilder(builder);
	    mgr.setCache(eqCache);
	    mgr.setRetrieverFactory(TimeMachineMain.getTmConfigContext().getColorPrimeRetrieverFactory());

        if (trace.detail)
		    trace.info("Time machine color cache component created with manager hash: " + mgr.hashCode());
        
	    return mgr;
	}

	
	static ColorCacheManager destroy()
	{
		// The returned manager is the replacement, not the one that was destroyed.
		ColorCacheManager mgr = ColorCacheManager.getInstance().destroy();
		return mgr;		
	}
}
